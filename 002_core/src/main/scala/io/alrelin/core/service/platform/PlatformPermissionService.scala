/*
 * Resolves which PlatformPermission values a caller holds on resources, and maintains the
 * permission graph behind that answer: membership, ownership and role-grant relations among users,
 * groups, tokens, governance applications, their instances and groups, and Kafka resources. The
 * trait's convenience overloads, getPermissions and resolveRBAC all end in the abstract set-based
 * resolvePermissions, and the batch filters reach it through Check with this service supplied as a
 * layer. PlatformPermissionServiceLive writes each operation as a PermissionIO program built from
 * PermissionRequest primitives and hands it to run. run migrates the realm and then executes the
 * program against PlatformSchema. Most writes first call touchResource, so the nodes and relations
 * a resource implies exist before grants are added.
 */
package io.alrelin.core.service.platform

import cats.data.NonEmptyList
import cats.implicits.*
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.Token.{AdminToken, ApplicationInstanceToken}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermissionService.{GovernanceAppInstanceName, GovernanceError, RolesWithResources}
import io.alrelin.core.service.platform.Resource.{GovernanceApplicationInstance, SealedResource}
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.domain.{LogDAG, Realm, RealmWithSchema}
import io.alrelin.core.v3.repository.{BuiltinRole, InMemoryPermissionRepository, PermissionRepository}
import io.alrelin.core.v3.request.{ClusterTopologyResolution, PermissionError, PermissionIO, PermissionRequest, ResourceCodec, ResourceDecoder, ResourceEncoder}
import io.alrelin.core.v3.request.PermissionRequest.{*, given}
import io.alrelin.core.v3.runtime.Interpreter.PermissionRunner
import io.alrelin.core.v3.schema.PermissionName
import zio.prelude.NonEmptySet
import zio.{Cause, IO, Tag, Task, ULayer, URLayer, ZIO, ZLayer}

/**
 * Implementations supply the abstract members; the default methods below adapt single resources,
 * emails, organization ids and lists onto them.
 */
trait PlatformPermissionService {

  /**
   * Wraps the resource in a one-element set and picks its entry back out; a resource missing from
   * the result map yields an empty set rather than a failure.
   */
  def resolvePermissions[T](
      realm: Realm,
      member: ApiCaller,
      resource: T
  )(implicit codec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Set[PlatformPermission]] =
    resolvePermissions(realm, member, Set(resource)).map(_.getOrElse(resource, Set.empty))

  /**
   * Core lookup: the result is keyed by the same values that were passed in, so callers look
   * answers up with their own keys.
   */
  def resolvePermissions[T](
      realm: Realm,
      member: ApiCaller,
      resources: Set[T]
  )(implicit codec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Map[T, Set[PlatformPermission]]]

  /**
   * Treats an email as a user caller by building ApiCaller.User from it, then delegates to the
   * ApiCaller variant.
   */
  def resolvePermissions[T](
      realm: Realm,
      member: Email,
      resources: Set[T]
  )(implicit codec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Map[T, Set[PlatformPermission]]] =
    resolvePermissions(realm, ApiCaller.User(member), resources)

  /**
   * Same one-element wrapping as the ApiCaller single-resource overload, routed through the email
   * variant.
   */
  def resolvePermissions[T](
      realm: Realm,
      member: Email,
      resource: T
  )(implicit codec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Set[PlatformPermission]] =
    resolvePermissions(realm, member, Set(resource)).map(_.getOrElse(resource, Set.empty))

  // ====== Admin ======= //
  def addGroupMembers(realm: Realm, group: String, members: List[Email]): IO[PermissionError, Unit]
  def getUsersGroup(realm: Realm, email: Email): IO[PermissionError, Set[Resource.Group]]
  def getGroupMembers(realm: Realm, group: String): IO[PermissionError, Set[Email]]
  def removeGroupMembers(realm: Realm, group: String, members: List[Email]): IO[PermissionError, Unit]
  def deleteGroup(realm: Realm, group: String): IO[PermissionError, Unit]
  def removeGroupRoles(realm: Realm, group: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  /**
   * Replaces rather than adds: the live implementation removes the group's existing roles on this
   * resource before granting the new ones.
   */
  def setGroupRoles[To <: SealedResource](
      realm: Realm,
      group: String,
      resource: To,
      roles: Set[RoleId]
  )(implicit resourceEncoder: ResourceEncoder[To], resourceDecoder: ResourceDecoder[To], tag: Tag[To]): IO[PermissionError, Unit]

  def addGroupRoles(realm: Realm, group: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]
  def getGroupRoles(realm: Realm, group: String): IO[PermissionError, RolesWithResources]

  def createUser(realm: Realm, member: Email): IO[PermissionError, Unit]
  def deleteUser(realm: Realm, member: Email): IO[PermissionError, Unit]

  def removeUserRoles(realm: Realm, member: Email, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  // Directly assigns roles to users
  def setUserRoles[To <: SealedResource](
      realm: Realm,
      member: Email,
      resource: To,
      roles: Set[RoleId]
  )(implicit resourceEncoder: ResourceEncoder[To], resourceDecoder: ResourceDecoder[To], tag: Tag[To]): IO[PermissionError, Unit]

  /**
   * The map keys are instance names of the application named by applicationSlug; the live
   * implementation also clears the team's roles on that application's instances that are not in
   * the map.
   */
  def setTeamApplicationRoles(
      realm: Realm,
      applicationSlug: String,
      team: Either[Resource.User, Resource.Group],
      resources: Map[GovernanceAppInstanceName, Set[RoleId]]
  ): IO[PermissionError, Unit]

  def addUserRoles(realm: Realm, member: Email, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]
  def getUserRoles(realm: Realm, member: Email): IO[PermissionError, RolesWithResources]

  def getApplicationsRoles(realm: Realm, applicationSlug: String): IO[PermissionError, RolesWithResources]
  def getApplicationInstanceRoles(realm: Realm, applicationInstanceName: String, applicationName: String): IO[PermissionError, RolesWithResources]
  def getRoleById(realm: Realm, id: RoleId): IO[PermissionError, Option[Role]]
  def getRoles(realm: Realm): IO[PermissionError, Set[Role]]

  /**
   * This method will override the owner of the application.
   * previous owner will be revoked owner permission. New owner will be added
   */
  def setApplicationOwner(realm: Realm, owner: Either[Resource.User, Resource.Group], applicationSlug: String): IO[GovernanceError, Unit]

  /**
   * Result keys are the application's instances; each value holds only the resources of type R
   * that the instance owns.
   */
  def getApplicationResources[R: ResourceCodec: Tag](realm: Realm, applicationSlug: String): IO[PermissionError, Map[Resource.GovernanceApplicationInstance, Set[R]]]

  /**
   * resolvePermissions builds a PublicToken node from an ApplicationInstanceToken's id, so the
   * grant made here is found for a token whose id string equals tokenId.
   */
  def addApplicationInstanceToken(realm: Realm, applicationName: String, applicationInstanceName: String, tokenId: String): IO[PermissionError, Unit]

  def removeApplicationPublicToken(realm: Realm, tokenId: String): IO[PermissionError, Unit]

  /**
   * Adds ownership relations between the application, its instances and the given resources,
   * and grants roles to the instances on those resources.
   *  Realm, the organization to add ownership to
   *  applicationName, the name of the application to add ownership to
   * resources, a map of resources to add ownership to, grouped by instances/environments
   * limitedOwnershipResources, a set of resources ON WHICH the application will have limited ownership.
   *    They will be granted browse and support on those resources, but not ops
   */
  def addApplicationOwnershipOnResources(
      realm: Realm,
      applicationName: String,
      resources: Map[GovernanceAppInstanceName, List[SealedResource]],
      limitedOwnershipResources: Set[SealedResource] = Set.empty
  ): IO[PermissionError, Unit]

  /**
   * Undoes addApplicationOwnershipOnResources for the listed pairs; the live implementation leaves
   * the application-to-instance relation in place.
   */
  def removeApplicationOwnershipOnResources(realm: Realm, applicationSlug: String, resources: Map[GovernanceAppInstanceName, List[SealedResource]]): IO[PermissionError, Unit]

  def deleteApplication(realm: Realm, applicationName: String): IO[PermissionError, Unit]
  def deleteApplicationInstance(realm: Realm, applicationName: String, applicationInstanceName: String): IO[PermissionError, Unit]

  /**
   * Deletes the instance with this name under every governance application in the realm, not under
   * a single application.
   */
  def deleteApplicationEnv(realm: Realm, envSlug: String): IO[PermissionError, Unit]

  def removeApplicationRoles(realm: Realm, applicationSlug: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]
  def addApplicationInstanceRoles(realm: Realm, applicationName: String, applicationInstanceName: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit]

  def removeApplicationInstanceRoles(
      realm: Realm,
      applicationName: String,
      applicationInstanceName: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit]

  /**
   * Set application group and related permissions
   * Note that this method is not atomic
   */
  def setApplicationGroup(
      realm: Realm,
      name: String,
      applicationInstancePermissions: Map[GovernanceApplicationInstance, Map[SealedResource, Set[RoleId]]],
      members: Set[Email]
  ): IO[PermissionError, Unit]

  def deleteApplicationGroup(realm: Realm, name: String): IO[PermissionError, Unit]

  def createCluster(realm: Realm, clusterId: ClusterId, connects: Set[KafkaConnectId]): IO[PermissionError, Unit]
  def deleteCluster(realm: Realm, clusterId: ClusterId): IO[PermissionError, Unit]

  /**
   * Email convenience over the ApiCaller variant.
   */
  def getPermissions(realm: Realm, userEmail: Email, resources: NonEmptyList[Resource]): IO[PermissionError, Map[? <: Resource, Set[PlatformPermission]]] =
    getPermissions(realm, ApiCaller.User(userEmail), resources)

  /**
   * Dispatches on the kind of the first resource and resolves only the resources of that same
   * kind; others get no entry in the result. Example: Topic a, Subject b, Topic c resolves {a, c}
   * and returns nothing for b. Any kind not listed below falls to the last case and gives an empty
   * map.
   */
  def getPermissions(realm: Realm, caller: ApiCaller, resources: NonEmptyList[Resource]): IO[PermissionError, Map[? <: Resource, Set[PlatformPermission]]] =
    resources.head match {
      case Resource.Topic(_, _)                  => resolvePermissions(realm, caller, resources.collect { case x: Resource.Topic => x }.toSet)
      case Resource.Subject(_, _)                => resolvePermissions(realm, caller, resources.collect { case x: Resource.Subject => x }.toSet)
      case Resource.ConsumerGroup(_, _)          => resolvePermissions(realm, caller, resources.collect { case x: Resource.ConsumerGroup => x }.toSet)
      case x: Resource.KafkaConnect              => resolvePermissions(realm, caller, resources.collect { case x: Resource.KafkaConnect => x }.toSet)
      case Resource.Cluster(_)                   => resolvePermissions(realm, caller, resources.collect { case x: Resource.Cluster => x }.toSet)
      // Platform is a single value, so it is resolved alone whatever else the list holds.
      case Resource.Platform                     => resolvePermissions(realm, caller, Set(Resource.Platform))
      case x: Resource.GovernanceApplication     => resolvePermissions(realm, caller, resources.collect { case x: Resource.GovernanceApplication => x }.toSet)
      case x: Resource.GovernanceApplicationInstance =>
        resolvePermissions(realm, caller, resources.collect { case x: Resource.GovernanceApplicationInstance => x }.toSet)
      case Resource.KsqlDB(_, _) => resolvePermissions(realm, caller, resources.collect { case x: Resource.KsqlDB => x }.toSet)
      case _                     => ZIO.succeed(Map.empty)
    }

  /**
   * Realm-scoped counterpart of the private touchResource in the live class.
   */
  def touchResource(realm: Realm, resource: Resource): IO[PermissionError, Unit]

  // =========== Utilities

  /** Returns whether the resource exists in the realm */
  def resourceExist[T](realm: Realm, resource: T)(implicit resourceCodec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Boolean]

  def resolveRBAC(organizationId: OrganizationId, user: Email, resources: NonEmptySet[Resource]): Task[Map[Resource, Set[PlatformPermission]]] =
    resolveRBAC(organizationId, ApiCaller.User(user), resources)

  /**
   * Converts the organization id into a realm and the NonEmptySet into a NonEmptyList;
   * fromListUnsafe cannot throw here because the set has at least one element. Resolution follows
   * getPermissions, so only resources sharing the kind of whichever element comes first get
   * entries.
   */
  def resolveRBAC(organizationId: OrganizationId, apiCaller: ApiCaller, resources: NonEmptySet[Resource]): Task[Map[Resource, Set[PlatformPermission]]] =
    getPermissions(Realm.fromOrganizationId(organizationId), apiCaller, NonEmptyList.fromListUnsafe(resources.toSet.toList))
      .flatMapError(e => {
        // A PermissionError is logged with its cause and replaced by a RuntimeException carrying
        // the same message, so callers of these Task variants never see the PermissionError type.
        val msg = s"Error while resolving permissions: ${e.getMessage}"
        ZIO.logErrorCause(msg, Cause.fail(e))
          .as(new RuntimeException(msg))
      })
      .map(_.map(identity[(Resource, Set[PlatformPermission])]))

  def resolveRBAC(
      organizationId: OrganizationId,
      user: Email,
      resources: List[Resource]
  ): Task[Map[Resource, Set[PlatformPermission]]] =
    // An empty list becomes an empty map without any query; duplicate resources collapse in the
    // set.
    NonEmptySet.fromSetOption(resources.toSet) match {
      case Some(resources) => resolveRBAC(organizationId, user, resources)
      case None            => ZIO.succeed(Map.empty)
    }

  // These methods will return the SUBSET of resources where the user has at least one / all permissions

  def filterResourcesWithAtLeastOnePermission[T](
      organizationId: OrganizationId,
      email: Email,
      elements: List[T]
  )(elementToResource: T => Resource): Task[List[T]] =
    // Delegates with an empty permission set; what an empty set requires is decided by Check.
    filterResourcesWithPermissions(organizationId, email, elements, Set.empty)(elementToResource)

  /**
   * The result keeps input order and duplicates, dropping only elements whose resource has no
   * accessible permission.
   */
  def filterResourcesWithPermissions[T](
      organizationId: OrganizationId,
      email: Email,
      elements: List[T],
      permissions: Set[PlatformPermission]
  )(elementToResource: T => Resource): Task[List[T]] = {
    // elements are checked in batches of this size
    val maxNumberOfElementsPerQuery = 5000
    // Splits the elements into groups of at most 5000 and checks the groups concurrently;
    // foreachPar keeps group order, so the flattened result keeps input order. Example: 12,000
    // elements become groups of 5000, 5000 and 2000, giving three concurrent checks.
    ZIO.foreachPar(elements.grouped(maxNumberOfElementsPerQuery).toList) { elements =>
      // Elements that map to the same resource collapse into one set entry here, but the filter
      // below still keeps each of them.
      NonEmptySet
        .fromIterableOption(elements.map(elementToResource))
        .fold(ZIO.succeed(List.empty[T])) { resources =>
          Check
            .that(organizationId, email)
            .hasPermissions(permissions)
            .onResources(resources)
            .accessiblePermissions
            .map(accessiblePermissions =>
              if (accessiblePermissions.isEmpty) {
                // An empty answer skips the per-element lookups.
                List.empty
              } else {
                // An element survives when its resource maps to a non-empty permission set; a
                // resource absent from the map counts as having none.
                elements.filter(element => accessiblePermissions.get(elementToResource(element)).exists(_.nonEmpty))
              }
            )
        }
    }.provideLayer(ZLayer.succeed(this)).map(_.flatten)
  }

  def loadAllDag(realm: Realm): IO[PermissionError, v3.domain.LogDAG]

}
/**
 * Layer wiring plus the value types shared with callers.
 */
object PlatformPermissionService {

  /**
   * Self-contained stack: an in-memory repository, a runner over it, then the live service.
   */
  val inMemory: ULayer[PlatformPermissionService]                     = InMemoryPermissionRepository.layer >>> PermissionRunner.live >>> live
  val layer: URLayer[PermissionRepository, PlatformPermissionService] = PermissionRunner.live >>> live
  /**
   * The MigrationService is built from the same runner, so migration and requests go through one
   * runner.
   */
  val live: URLayer[PermissionRunner, PlatformPermissionService]      = ZLayer {
    for {
      permissionRunner <- ZIO.service[PermissionRunner]
      migrationService <- MigrationService.apply(permissionRunner)
    } yield new PlatformPermissionServiceLive(permissionRunner, migrationService)
  }

  /**
   * Role grants keyed by resource, with an inverted view built on demand.
   */
  final case class RolesWithResources(rolesByResource: Map[SealedResource, Set[RoleId]]) {
    /**
     * Inverts the map once, on first access. Example: {topicA -> {r1, r2}, topicB -> {r1}} becomes
     * {r1 -> {topicA, topicB}, r2 -> {topicA}}; a resource with an empty role set has no entry in
     * the inverse.
     */
    lazy val resourcesByRole: Map[RoleId, Set[SealedResource]] =
      rolesByResource.view
        .foldLeft(Map.empty[RoleId, Set[SealedResource]]) { case (acc, (resource, ids)) =>
          ids.foldLeft(acc) { case (acc1, roleId) =>
            acc1.updatedWith(roleId) {
              case Some(resources) => Some(resources + resource)
              case None            => Some(Set(resource))
            }
          }
        }
  }

  /**
   * Extends Throwable so it can serve as the typed error of setApplicationOwner.
   */
  sealed trait GovernanceError extends Throwable
  final case class OwnerDoesntExist(owner: Either[Resource.User, Resource.Group]) extends GovernanceError

  /**
   * Holds only the instance name; toResource pairs it with an application name, instance name
   * first, matching the argument order GovernanceApplicationInstance is built with elsewhere in
   * this file.
   */
  final case class GovernanceAppInstanceName(applicationInstanceName: String) {
    def toResource(applicationName: String): Resource.GovernanceApplicationInstance =
      Resource.GovernanceApplicationInstance(applicationInstanceName, applicationName)
  }

}

/**
 * Each public operation builds one PermissionIO program and passes it to run under a label, so
 * each call migrates the realm before executing.
 */
final class PlatformPermissionServiceLive(
    runner: PermissionRunner,
    migration: MigrationService
) extends PlatformPermissionService {

  // ====== PlatformPermissionService implementations ======= //

  def resolvePermissions[T](
      realm: v3.domain.Realm,
      member: ApiCaller,
      resources: Set[T]
  )(implicit codec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Map[T, Set[PlatformPermission]]] = {

    // Any Cluster in the set switches token and user callers to topology-aware cluster resolution,
    // which keeps only the Cluster elements; in a mixed set the other resources get no entry.
    // Admin tokens ignore this flag.
    val resourcesAreClusters = resources.exists(_.isInstanceOf[Resource.Cluster])

    // The names requested are every permission in the schema definition of T's codec, so the
    // answer lists all held permissions rather than testing one.
    val resolvePermissionsRequest: PermissionIO[PermissionError.UnknownDefinition, Map[T, PermissionRequest.PermissionResult]] = member match {
      case _: AdminToken =>
        // Admin token gets every permission of the definition
        PermissionIO.pure(
          resources.map { resource =>
            // The graph is not queried on this path, so the resources need not exist in the realm.
            resource -> PermissionRequest.TargetPermissions(dsl.permissionsNames(PlatformSchema.permissionsSet(codec.definition)))
          }.toMap
        )
      // Tokens are looked up as PublicToken nodes named by the string form of the token id, the
      // same node kind addApplicationInstanceToken grants roles to.
      case token: ApplicationInstanceToken =>
        val member = Resource.PublicToken(token.id.toString)
        if resourcesAreClusters then {
          // The cast re-types the Cluster-keyed result to T; its keys are the Cluster elements
          // taken from resources.
          resolveClustersPermissions(
            member,
            resources.collect { case cluster: Resource.Cluster => cluster },
            dsl.permissionsNames(PlatformSchema.permissionsSet(codec.definition))
          ).asInstanceOf[PermissionIO[PermissionError.UnknownDefinition, Map[T, PermissionRequest.PermissionResult]]]
        } else {
          PermissionRequest.resolveAll(member, resources, dsl.permissionsNames(PlatformSchema.permissionsSet(codec.definition)))
        }
      // Users become User nodes built from the email, the same form touchResource and the role
      // writers use.
      case ApiCaller.User(email, _, _) =>
        val member = Resource.User.make(email)
        if resourcesAreClusters then {
          resolveClustersPermissions(
            member,
            resources.collect { case cluster: Resource.Cluster => cluster },
            dsl.permissionsNames(PlatformSchema.permissionsSet(codec.definition))
          ).asInstanceOf[PermissionIO[PermissionError.UnknownDefinition, Map[T, PermissionRequest.PermissionResult]]]
        } else {
          PermissionRequest.resolveAll(member, resources, dsl.permissionsNames(PlatformSchema.permissionsSet(codec.definition)))
        }
    }

    // Runs the request under the "resolvePermissions" label, after the realm's migration, then
    // turns each raw result into a set of enum values.
    val resourceWithRawPermissions: IO[PermissionError, Map[T, Set[PlatformPermission]]] = run("resolvePermissions", realm)(
      resolvePermissionsRequest.map(resourcesWithPermissions =>
        resourcesWithPermissions.view.mapValues {
          // A target the graph does not know yields an empty set rather than an error.
          case NoSuchTarget                   => Set.empty[PlatformPermission]
          // Names are matched to PlatformPermission ignoring case; a name with no matching value
          // is dropped.
          case TargetPermissions(permissions) => permissions.flatMap(PlatformPermission.withNameInsensitiveOption)
        }.toMap
      )
    )

    resourceWithRawPermissions.map(_.view.mapValues(PlatformPermission.enrichWithDeprecated(_)).toMap) // Add missing deprecated permissions
  }

  // ====== Admin service implementation =====

  override def getUsersGroup(realm: v3.domain.Realm, email: Email): IO[PermissionError, Set[Resource.Group]] = {
    // Touching the user first adds its AllUsers membership, so that relation is in place before
    // the groups are listed.
    val user = Resource.User.make(email)

    run("getUsersGroup", realm)(
      for {
        _      <- touchResource(user)
        groups <- listRelatedFrom[Resource.User, Resource.Group](user, Set(PlatformSchema.MemberRelation)).leftWiden[PermissionError]
      } yield groups
    )

  }

  override def addGroupMembers(
      realm: v3.domain.Realm,
      group: String,
      members: List[Email]
  ): IO[PermissionError, Unit] =
    // Members are processed in list order, one after another; a failure stops the remaining ones.
    // The group node itself is not touched.
    run("addGroupMembers", realm)(
      members.traverse_ { email =>
        val user = Resource.User.make(email)
        for {
          _ <- touchResource(user)
          _ <- addRelations[Resource.User, Resource.Group](user, Resource.Group(group), Set(PlatformSchema.MemberRelation))
        } yield ()
      }
    )

  /**
   * Lists users holding the member relation to the group and returns their emails.
   */
  override def getGroupMembers(realm: v3.domain.Realm, group: String): IO[PermissionError, Set[Email]] =
    run("getGroupMembers", realm)(
      listRelatedTo[Resource.User, Resource.Group](Resource.Group(group), Set(PlatformSchema.MemberRelation)).map(_.map(_.email))
    )

  /**
   * Loads the realm's whole graph and keeps only the second element of what loadAllDAG returns.
   */
  def loadAllDag(realm: v3.domain.Realm): IO[PermissionError, LogDAG] = {
    run("loadAllDag", realm)(
      loadAllDAG.map(_._2)
    )
  }

  /**
   * Replaces the team's instance-level roles on this application only. Example: the team holds
   * roles on (prod, appA) and (prod, appB); a call for appA with {dev -> {r}} removes the
   * appA/prod roles, keeps appB/prod and grants r on appA/dev.
   */
  override def setTeamApplicationRoles(
      realm: v3.domain.Realm,
      applicationName: String,
      team: Either[Resource.User, Resource.Group],
      resources: Map[GovernanceAppInstanceName, Set[RoleId]]
  ): IO[PermissionError, Unit] = {
    val app = Resource.GovernanceApplication(applicationName)
    run("setTeamApplicationRoles", realm)(
      for {
        // Touching the application links it under Platform before its instances receive grants.
        _ <- touchResource(app)
        // Reset existing fine-grained permissions of the team on the application
        oldRoles <- team
          .fold(
            user => getResourceRoles[Resource.User, Resource.GovernanceApplicationInstance](user),
            group => getResourceRoles[Resource.Group, Resource.GovernanceApplicationInstance](group)
          )
          .leftWiden[PermissionError]
          .map(_.view.filterKeys(_.applicationName == applicationName).toList)
        // Removes exactly the roles read above, so grants on other applications' instances stay.
        _ <- oldRoles.traverse_ { case (env, roles) =>
          team
            .fold(
              user => removeResourceRoles[Resource.User, Resource.GovernanceApplicationInstance](user, env, roles),
              group => removeResourceRoles[Resource.Group, Resource.GovernanceApplicationInstance](group, env, roles)
            )
        }.leftWiden[PermissionError]
        // Set new fine-grained permissions
        _ <- resources.toList.traverse_ { case (env, roles) =>
          val envInstance = env.toResource(applicationName)
          team.fold(
            user => addResourceRoles[Resource.User, Resource.GovernanceApplicationInstance](user, envInstance, roles),
            group => addResourceRoles[Resource.Group, Resource.GovernanceApplicationInstance](group, envInstance, roles)
          )
        }.leftWiden[PermissionError]
      } yield ()
    )
  }

  def removeGroupMembers(
      realm: v3.domain.Realm,
      group: String,
      members: List[Email]
  ): IO[PermissionError, Unit] = {
    // Only membership relations are removed; the user nodes and their AllUsers membership remain.
    run("removeGroupMembers", realm)(
      members.traverse_ { mail =>
        removeRelations[Resource.User, Resource.Group](Resource.User.make(mail), Resource.Group(group), Set(PlatformSchema.MemberRelation))
      }
    )
  }

  def deleteGroup(realm: v3.domain.Realm, group: String): IO[PermissionError, Unit] =
    run("deleteGroup", realm)(
      deleteNode[Resource.Group](Resource.Group(group))
    )

  /**
   * Removes the union of the given ids and their convertOldRolesToNewOne mapping, so a grant
   * stored under either set of ids is cleared. Neither the group nor the resource is touched.
   */
  def removeGroupRoles(realm: v3.domain.Realm, groupName: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] = {
    val group = Resource.Group(groupName)
    run("removeGroupRoles", realm)(
      removeResourceRoles[Resource.Group, SealedResource](group, resource, BuiltinRole.convertOldRolesToNewOne(roles) ++ roles)
    )
  }

  def setGroupRoles[To <: SealedResource](
      realm: v3.domain.Realm,
      group: String,
      resource: To,
      roles: Set[RoleId]
  )(implicit resourceEncoder: ResourceEncoder[To], resourceDecoder: ResourceDecoder[To], tag: Tag[To]): IO[PermissionError, Unit] = {
    // Touches only the resource, not the group node, then swaps roles: read, remove, add. An empty
    // roles set leaves the group with no roles on this resource.
    run("setGroupRoles", realm)(
      for {
        _ <- touchResource(resource)
        groupResource = Resource.Group(group)
        // A group with no roles on the resource gives an empty set, so the removal step receives
        // nothing to remove.
        oldRoles <- getResourceRoles[Resource.Group, To](groupResource).map(_.getOrElse(resource, Set.empty)).leftWiden[PermissionError]
        _        <- removeResourceRoles[Resource.Group, To](groupResource, resource, oldRoles).leftWiden[PermissionError]
        // New roles are written in converted form only, while the remove methods also remove the
        // ids as given.
        _        <- addResourceRoles[Resource.Group, To](groupResource, resource, BuiltinRole.convertOldRolesToNewOne(roles)).leftWiden[PermissionError]
      } yield ()
    )
  }

  /**
   * Additive: the group's existing grants on the resource are kept.
   */
  def addGroupRoles(realm: v3.domain.Realm, group: String, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] =
    run("addGroupRoles", realm)(
      for {
        _ <- touchResource(resource)
        _ <- addResourceRoles[Resource.Group, SealedResource](Resource.Group(group), resource, BuiltinRole.convertOldRolesToNewOne(roles)).leftWiden[PermissionError]
      } yield ()
    )

  def getGroupRoles(realm: v3.domain.Realm, group: String): IO[PermissionError, RolesWithResources] = {
    run("getGroupRoles", realm) {
      // Each resource's role set passes through BuiltinRole.addOldRole before wrapping, so reads
      // report whatever that function adds alongside the stored ids.
      getResourceRoles[Resource.Group, SealedResource](Resource.Group(group))
        .map(roles => RolesWithResources(roles.view.mapValues(BuiltinRole.addOldRole).toMap))
    }
  }

  def createUser(realm: v3.domain.Realm, member: Email): IO[PermissionError, Unit]                                  =
    // Creating a user only touches it: AllUsers membership plus the AllUsers and Admin platform
    // roles.
    run("createUser", realm)(
      touchResource(Resource.User.make(member))
    )
  def deleteUser(realm: v3.domain.Realm, member: Email): IO[PermissionError, Unit]                                  =
    run("deleteUser", realm)(
      deleteNode[Resource.User](Resource.User.make(member))
    )
  def removeUserRoles(realm: v3.domain.Realm, member: Email, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] = {
    val user = Resource.User.make(member)
    run("removeUserRoles", realm)(
      removeResourceRoles[Resource.User, SealedResource](user, resource, BuiltinRole.convertOldRolesToNewOne(roles) ++ roles)
    )
  }

  // Directly assigns roles to users
  def setUserRoles[To <: SealedResource](
      realm: v3.domain.Realm,
      member: Email,
      resource: To,
      roles: Set[RoleId]
  )(implicit resourceEncoder: ResourceEncoder[To], resourceDecoder: ResourceDecoder[To], tag: Tag[To]): IO[PermissionError, Unit] = {
    // Unlike setGroupRoles, both the user and the resource are touched before the swap.
    val user = Resource.User.make(member)
    run("setUserRoles", realm)(
      for {
        _        <- touchResource(user)
        _        <- touchResource(resource)
        oldRoles <- getResourceRoles[Resource.User, To](user).map(_.getOrElse(resource, Set.empty)).leftWiden[PermissionError]
        _        <- removeResourceRoles[Resource.User, To](user, resource, oldRoles).leftWiden[PermissionError]
        _        <- addResourceRoles[Resource.User, To](user, resource, BuiltinRole.convertOldRolesToNewOne(roles)).leftWiden[PermissionError]
      } yield ()
    )
  }

  def addUserRoles(realm: v3.domain.Realm, member: Email, resource: SealedResource, roles: Set[RoleId]): IO[PermissionError, Unit] = {
    // Additive, touching both the user and the resource first; existing grants stay.
    val user = Resource.User.make(member)
    run("addUserRoles", realm)(
      for {
        _ <- touchResource(user)
        _ <- touchResource(resource)
        _ <- addResourceRoles[Resource.User, SealedResource](user, resource, BuiltinRole.convertOldRolesToNewOne(roles)).leftWiden[PermissionError]
      } yield ()
    )
  }
  def getUserRoles(realm: v3.domain.Realm, member: Email): IO[PermissionError, RolesWithResources]                  = {
    run("getUserRoles", realm) {
      getResourceRoles[Resource.User, SealedResource](Resource.User.make(member))
        .map(roles => RolesWithResources(roles.view.mapValues(BuiltinRole.addOldRole).toMap))
    }
  }

  def getRoleById(realm: v3.domain.Realm, id: RoleId): IO[PermissionError, Option[Role]] =
    run("getRoleById", realm)(
      v3.request.PermissionRequest.getRoleById(id)
    )
  /**
   * The runner label is "listRoles", not the method name.
   */
  def getRoles(realm: v3.domain.Realm): IO[PermissionError, Set[Role]]                    =
    run("listRoles", realm)(
      v3.request.PermissionRequest.getRoles
    )

  /**
   * All existing user and group owner relations are removed, then exactly one owner relation is
   * added. The owner node is not touched before the relation is added.
   */
  def setApplicationOwner(realm: v3.domain.Realm, owner: Either[Resource.User, Resource.Group], applicationSlug: String): IO[GovernanceError, Unit] = {
    val app = Resource.GovernanceApplication(applicationSlug)
    run("setApplicationOwner", realm)(
      for {
        _ <- touchResource(app)
        // Remove existing owners of the application
        _ <- removeRelationsTo(app, PlatformSchema.UserDefinition, PlatformSchema.Governance.GovernanceMemberOwn)
        _ <- removeRelationsTo(app, PlatformSchema.GroupDefinition, PlatformSchema.Governance.GovernanceMemberOwn)
        // Add the new owner
        _ <- owner.fold(
          user => addRelations(user, app, Set(PlatformSchema.Governance.GovernanceMemberOwn)),
          group => addRelations(group, app, Set(PlatformSchema.Governance.GovernanceMemberOwn))
        )
      } yield ()
    ).orDie // any permission error becomes a defect
  }

  def getApplicationResources[R: ResourceCodec: Tag](
      realm: v3.domain.Realm,
      applicationSlug: String
  ): IO[PermissionError, Map[Resource.GovernanceApplicationInstance, Set[R]]] = {
    val app = Resource.GovernanceApplication(applicationSlug)
    run("getApplicationResources", realm)(
      for {
        // First hop: the application's instances through the ownership relation.
        envs <- listRelatedFrom[Resource.GovernanceApplication, Resource.GovernanceApplicationInstance](
          app,
          Set(PlatformSchema.Governance.GovernanceApplicationOwn)
        )
        // Second hop, one instance at a time: the resources of type R each instance owns. An
        // instance owning none maps to an empty set.
        resource <- envs.toList
          .traverse { env =>
            listRelatedFrom[Resource.GovernanceApplicationInstance, R](env, Set(PlatformSchema.Governance.GovernanceApplicationOwn)).map(env -> _)
          }
          .map(_.toMap)
          .leftWiden[PermissionError]
      } yield resource
    )
  }
  /**
   * Touches the instance, then grants the token ApplicationResourceFullAccess on it under the
   * label "addApplicationPublicToken". Arguments come as application then instance name, while the
   * instance resource takes the instance name first.
   */
  def addApplicationInstanceToken(realm: v3.domain.Realm, applicationName: String, applicationInstanceName: String, tokenId: String): IO[PermissionError, Unit] = {
    val env = Resource.GovernanceApplicationInstance(applicationInstanceName, applicationName)
    run("addApplicationPublicToken", realm) {
      touchResource(env) *>
        addResourceRoles[Resource.PublicToken, Resource.GovernanceApplicationInstance](
          Resource.PublicToken(tokenId),
          env,
          Set(BuiltinRole.ApplicationResourceFullAccess.id)
        ).leftWiden[PermissionError]
    }
  }
  /**
   * Deletes the token node by id, so later lookups for that token start from a node created anew.
   */
  def removeApplicationPublicToken(realm: v3.domain.Realm, tokenId: String): IO[PermissionError, Unit] = {
    run("removeApplicationPublicToken", realm)(
      deleteNode[Resource.PublicToken](Resource.PublicToken(tokenId))
    )
  }

  /**
   * For each instance: touch the app, link app to instance, then link the instance to each
   * resource and grant roles. Resources in limitedOwnershipResources get browse and support; all
   * others also get ops. Example: {prod -> [t1, t2]} with limited {t2} grants browse, support and
   * ops on t1 and browse and support on t2. An empty map does nothing, not even the touch.
   */
  def addApplicationOwnershipOnResources(
      realm: v3.domain.Realm,
      applicationName: String,
      resources: Map[GovernanceAppInstanceName, List[SealedResource]],
      limitedOwnershipResources: Set[SealedResource] = Set.empty
  ): IO[PermissionError, Unit] = {
    val app = Resource.GovernanceApplication(applicationName)
    run("addApplicationOwnershipOnResources", realm)(
      resources.toList.traverse_ { case (envName, list) =>
        val env = envName.toResource(applicationName)
        for {
          // The app is touched once per instance entry, inside the loop.
          _ <- touchResource(app)
          // Set application relationship on the instance
          _ <- addRelations[Resource.GovernanceApplication, Resource.GovernanceApplicationInstance](
            app,
            env,
            Set(PlatformSchema.Governance.GovernanceApplicationOwn)
          )
          // Set instance relationship and access roles on linked resources
          _ <- list.traverse_ { resource =>
            for {
              _ <- addRelations[Resource.GovernanceApplicationInstance, SealedResource](
                env,
                resource,
                Set(PlatformSchema.Governance.GovernanceApplicationOwn)
              )
              _ <- {

                val roles =
                  if (limitedOwnershipResources.contains(resource))
                    Set(BuiltinRole.ApplicationResourceBrowseAccess, BuiltinRole.ApplicationResourceSupportAccess)
                  else Set(BuiltinRole.ApplicationResourceBrowseAccess, BuiltinRole.ApplicationResourceSupportAccess, BuiltinRole.ApplicationResourceOpsAccess)

                addResourceRoles[Resource.GovernanceApplicationInstance, SealedResource](
                  env,
                  resource,
                  roles.map(_.id)
                ).leftWiden[PermissionError]
              }
            } yield ()
          }
        } yield ()
      }
    )
  }

  /**
   * Removes the ownership relation and all three access roles for each pair, whether or not the
   * resource was added with limited ownership; the application-to-instance relation and the
   * instance node stay.
   */
  def removeApplicationOwnershipOnResources(
      realm: v3.domain.Realm,
      applicationSlug: String,
      resources: Map[GovernanceAppInstanceName, List[SealedResource]]
  ): IO[PermissionError, Unit] = {

    run("removeApplicationOwnershipOnResources", realm)(
      resources.toList.traverse_ { case (envName, list) =>
        list.traverse_ { resource =>
          val env   = envName.toResource(applicationSlug)
          val roles = Set(BuiltinRole.ApplicationResourceBrowseAccess, BuiltinRole.ApplicationResourceSupportAccess, BuiltinRole.ApplicationResourceOpsAccess)
          for {
            _ <- removeRelations[Resource.GovernanceApplicationInstance, SealedResource](
              env,
              resource,
              Set(PlatformSchema.Governance.GovernanceApplicationOwn)
            )
            _ <- removeResourceRoles[Resource.GovernanceApplicationInstance, SealedResource](
              env,
              resource,
              roles.map(_.id)
            ).leftWiden[PermissionError]
          } yield ()
        }
      }
    )
  }
  def deleteApplication(realm: v3.domain.Realm, applicationName: String): IO[PermissionError, Unit]          = {
    val app = Resource.GovernanceApplication(applicationName)
    run("deleteApplication", realm)(
      for {
        // Instances are listed before any deletion, while the application node and its relations
        // still exist; instances are deleted first, then the application.
        envs <- listRelatedFrom[Resource.GovernanceApplication, Resource.GovernanceApplicationInstance](
          app,
          Set(PlatformSchema.Governance.GovernanceApplicationOwn)
        )
        _ <- envs.toList.traverse_(env => deleteNode(env))
        _ <- deleteNode(app)
      } yield ()
    )
  }
  /**
   * Arguments come as application then instance name; the resource is built with them in the other
   * order.
   */
  def deleteApplicationInstance(realm: v3.domain.Realm, applicationName: String, applicationInstanceName: String): IO[PermissionError, Unit] =
    run("deleteApplicationInstance", realm)(
      deleteNode(Resource.GovernanceApplicationInstance(applicationInstanceName, applicationName))
    )

  def deleteApplicationEnv(realm: v3.domain.Realm, applicationInstance: String): IO[PermissionError, Unit]                                 =
    run("deleteApplicationEnv", realm) {
      for {
        // Lists every application, since the instance name alone does not identify one, and
        // deletes the instance with that name under each.
        apps <- PermissionRequest.listResources[Resource.GovernanceApplication]
        _    <- apps.toList.traverse_(app => deleteNode(Resource.GovernanceApplicationInstance(applicationInstance, app.slug)))
      } yield ()
    }
  /**
   * Roles are removed exactly as given, with no conversion, unlike the user and group variants.
   */
  def removeApplicationRoles(
      realm: v3.domain.Realm,
      applicationSlug: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit] = {
    val app = Resource.GovernanceApplication(applicationSlug)
    run("removeApplicationRoles", realm) {
      removeResourceRoles[Resource.GovernanceApplication, SealedResource](app, resource, roles)
    }

  }

  /**
   * Returns stored ids unchanged, without the addOldRole step applied for users and groups.
   */
  def getApplicationsRoles(realm: v3.domain.Realm, applicationSlug: String): IO[PermissionError, RolesWithResources] = {
    run("getApplicationsRoles", realm) {
      getResourceRoles[Resource.GovernanceApplication, SealedResource](Resource.GovernanceApplication(applicationSlug))
        .map(roles => RolesWithResources(roles))
    }
  }

  def getApplicationInstanceRoles(
      realm: v3.domain.Realm,
      applicationInstanceName: String,
      applicationName: String
  ): IO[PermissionError, RolesWithResources] = {
    run("getApplicationInstanceRoles", realm) {
      getResourceRoles[Resource.GovernanceApplicationInstance, SealedResource](GovernanceApplicationInstance(applicationInstanceName, applicationName))
        .map(roles => RolesWithResources(roles))
    }
  }

  /**
   * Grants on the instance without touching it or the resource and without converting role ids.
   */
  def addApplicationInstanceRoles(
      realm: v3.domain.Realm,
      applicationName: String,
      applicationInstanceName: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit] = run("addApplicationInstanceRoles", realm) {
    addResourceRoles[Resource.GovernanceApplicationInstance, SealedResource](GovernanceApplicationInstance(applicationInstanceName, applicationName), resource, roles)
  }

  def removeApplicationInstanceRoles(
      realm: v3.domain.Realm,
      applicationName: String,
      applicationInstanceName: String,
      resource: SealedResource,
      roles: Set[RoleId]
  ): IO[PermissionError, Unit] = run("removeApplicationInstanceRoles", realm) {
    removeResourceRoles[Resource.GovernanceApplicationInstance, SealedResource](GovernanceApplicationInstance(applicationInstanceName, applicationName), resource, roles)
  }

  /**
   * Rebuilds the named application group from scratch: every existing group with this name is
   * deleted, then one group per instance key is related to that instance and given every member,
   * and finally the role grants are written. Example: name "ops", instances (prod, appA) and (dev,
   * appA), members {a, b} give groups (ops, prod) and (ops, dev), each holding a and b.
   */
  def setApplicationGroup(
      realm: v3.domain.Realm,
      name: String,
      applicationInstancePermissions: Map[GovernanceApplicationInstance, Map[SealedResource, Set[RoleId]]],
      members: Set[Email]
  ): IO[PermissionError, Unit] =
    run("setApplicationGroup", realm)(
      for {
        // Reset existing groups
        _ <- deleteApplicationGroupRequest(name)
        // Set new groups
        _ <- applicationInstancePermissions.keys.toList.traverse_ { instance =>
          // The group value is built from the group name and instance name only, so keys whose
          // instances share an instance name produce equal group values.
          val group = Resource.GovernanceApplicationGroup(name, instance.applicationInstanceName)
          for {
            _ <- addRelations[Resource.GovernanceApplicationGroup, Resource.GovernanceApplicationInstance](
              group,
              instance,
              Set(PlatformSchema.Governance.GovernanceGroupRelatedTo)
            )
            // Member user nodes are not touched here, so this step adds no AllUsers membership.
            _ <- members.toList.traverse_ { email =>
              addRelations[Resource.User, Resource.GovernanceApplicationGroup](Resource.User.make(email), group, Set(PlatformSchema.Governance.GovernanceGroupMember))
            }
          } yield ()
        }
        // Flattens to (instance, resource, roles) triples so the grants run in one sequential pass
        // after all groups exist.
        permissions = applicationInstancePermissions.view.flatMap { case (instance, permissions) =>
          permissions.view.map { case (resource, roles) => (instance, resource, roles) }
        }.toList
        _ <- permissions
          .traverse_ { case (instance, resource, roles) =>
            // Rebuilds the same group value as above from name and instance name, so the grants
            // land on the groups just linked.
            val group = Resource.GovernanceApplicationGroup(name, instance.applicationInstanceName)
            addResourceRoles[Resource.GovernanceApplicationGroup, SealedResource](
              group,
              resource,
              roles
            ).leftWiden[PermissionError]
          }
      } yield ()
    )

  def deleteApplicationGroup(realm: v3.domain.Realm, name: String): IO[PermissionError, Unit] =
    run("deleteApplicationGroup", realm)(
      deleteApplicationGroupRequest(name)
    )

  /**
   * Lists every application group in the realm and deletes each one whose name matches, across all
   * instances.
   */
  private def deleteApplicationGroupRequest(name: String): PermissionIO[PermissionError.SchemaNotRespected, Unit] = for {
    legacyGroups <- PermissionRequest.listResources[Resource.GovernanceApplicationGroup].map(_.filter(_.name == name))
    _            <- legacyGroups.toList.traverse_(deleteNode[Resource.GovernanceApplicationGroup])
  } yield ()

  /**
   * Touching the cluster creates its wildcard children; the cluster-scoped "*" Kafka Connect
   * resource is then touched as well.
   */
  def createCluster(realm: v3.domain.Realm, clusterId: ClusterId, connects: Set[KafkaConnectId]): IO[PermissionError, Unit] = {
    val cluster = Resource.Cluster(clusterId.toString)
    run("createCluster", realm)(
      for {
        _ <- touchResource(cluster)
        _ <- touchResource(Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId(clusterId.toString), "*"))
      } yield ()
    )
  }

  /**
   * Child resources are listed before any deletion, then deleted kind by kind, with the cluster
   * node last. Only topics, consumer groups and Kafka Connect resources owned through OwnRelation
   * are listed.
   */
  def deleteCluster(realm: v3.domain.Realm, clusterId: ClusterId): IO[PermissionError, Unit] = {
    val cluster = Resource.Cluster(clusterId.toString)
    run("deleteCluster", realm)(
      for {
        topics   <- listRelatedFrom[Resource.Cluster, Resource.Topic](cluster, Set(PlatformSchema.OwnRelation))
        cgroups  <- listRelatedFrom[Resource.Cluster, Resource.ConsumerGroup](cluster, Set(PlatformSchema.OwnRelation))
        connects <- listRelatedFrom[Resource.Cluster, Resource.KafkaConnect](cluster, Set(PlatformSchema.OwnRelation))
        _        <- topics.toList.traverse_(deleteNode[Resource.Topic](_))
        _        <- cgroups.toList.traverse_(deleteNode[Resource.ConsumerGroup](_))
        _        <- connects.toList.traverse_(deleteNode[Resource.KafkaConnect](_))
        _        <- deleteNode[Resource.Cluster](cluster)
      } yield ()
    )
  }

  def touchResource(realm: v3.domain.Realm, resource: Resource): IO[PermissionError, Unit] =
    run("touchResource", realm)(touchResource(resource))

  /**
   * The existence check runs after the realm's migration, like every other operation in this
   * class.
   */
  def resourceExist[T](realm: v3.domain.Realm, resource: T)(implicit resourceCodec: ResourceCodec[T], tag: Tag[T]): IO[PermissionError, Boolean] = {
    run("resourceExist", realm)(
      PermissionRequest.resourceExists[T](resource)
    )
  }

  /**
   * This creates the nodes and relations a resource implies, and the requests that follow depend
   * on them. For a user it adds membership in AllUsers and makes sure AllUsers and Admin hold
   * their platform roles. For a cluster it links the cluster under Env.AllClusters and gives it a
   * "*" child of every kind. For a cluster-scoped resource it touches the cluster, but only when a
   * cluster id is present. A governance application is linked under Platform, and touching
   * AllUsers or Admin grants that group its platform role. Every other case does nothing.
   */
  private def touchResource(resource: Resource): PermissionIO[PermissionError, Unit]   =
    resource match {
      case resource: Resource.User                   =>
        for {
          // Each touched user gets the member relation to AllUsers.
          _ <- addRelations[Resource.User, Resource.Group](resource, Resource.Group.AllUsers, Set(PlatformSchema.MemberRelation))
          // Both platform groups are touched on each user touch, so their platform roles are
          // granted as soon as any user in the realm is touched.
          _ <- touchResource(Resource.Group.AllUsers)
          _ <- touchResource(Resource.Group.Admin)
        } yield ()
      // Token nodes get no implied relations; their grants come from addApplicationInstanceToken.
      case Resource.PublicToken(tokenId)             => PermissionIO.unit
      case resource @ Resource.Cluster(clusterId)    =>
        for {
          _ <- addRelations[Resource.Env, Resource.Cluster](Resource.Env.AllClusters, resource, Set(PlatformSchema.OwnRelation))
          _ <- addRelations[Resource.Cluster, Resource.Topic](resource, Resource.Topic("*", Some(resource.clusterId)), Set(PlatformSchema.OwnRelation))
          _ <- addRelations[Resource.Cluster, Resource.ConsumerGroup](
            resource,
            Resource.ConsumerGroup("*", Some(resource.clusterId)),
            Set(PlatformSchema.OwnRelation)
          )
          _ <- addRelations[Resource.Cluster, Resource.Subject](
            resource,
            Resource.Subject("*", Some(resource.clusterId)),
            Set(PlatformSchema.OwnRelation)
          )
          _ <- addRelations[Resource.Cluster, Resource.KsqlDB](resource, Resource.KsqlDB("*", Some(resource.clusterId)), Set(PlatformSchema.OwnRelation))
          _ <- addRelations[Resource.Cluster, Resource.KafkaConnect](
            resource,
            Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId(resource.clusterId), "*"),
            Set(PlatformSchema.OwnRelation)
          )
        } yield ()
      case resource @ Resource.Topic(name, clusterId) => clusterId.traverse_(clusterId => touchResource(Resource.Cluster(clusterId)))
      case resource @ Resource.Subject(name, clusterId) => clusterId.traverse_(clusterId => touchResource(Resource.Cluster(clusterId)))
      case resource @ Resource.ConsumerGroup(name, clusterId) => clusterId.traverse_(clusterId => touchResource(Resource.Cluster(clusterId)))
      // Namespaces carrying a cluster id touch that cluster; Root has no cluster and adds nothing.
      case resource @ Resource.KafkaConnect(namespace, name) =>
        namespace match {
          case Resource.KafkaConnectNamespace.ClusterId(clusterId)                   => touchResource(Resource.Cluster(clusterId))
          case Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, _)    => touchResource(Resource.Cluster(clusterId))
          case Resource.KafkaConnectNamespace.Root                                   => PermissionIO.unit
        }
      case resource @ Resource.KsqlDB(name, clusterId)        => clusterId.traverse_(clusterId => touchResource(Resource.Cluster(clusterId)))
      case application: Resource.GovernanceApplication        =>
        addRelations[Resource.Platform.type, Resource.GovernanceApplication](
          Resource.Platform,
          application,
          Set(PlatformSchema.OwnRelation)
        )
      case _: Resource.GovernanceApplicationInstance =>
        PermissionIO.unit
      case _: Resource.GovernanceApplicationGroup =>
        PermissionIO.unit
      // These two cases must stay above the general Group case, which would otherwise match them
      // and skip the platform role grant.
      case Resource.Group.AllUsers                            =>
        addResourceRoles[Resource.Group, Resource.Platform.type](Resource.Group.AllUsers, Resource.Platform, Set(BuiltinRole.Member.id)).leftWiden[PermissionError]
      case Resource.Group.Admin                               =>
        addResourceRoles[Resource.Group, Resource.Platform.type](Resource.Group.Admin, Resource.Platform, Set(BuiltinRole.Admin.id)).leftWiden[PermissionError]
      case resource @ Resource.Group(group)                   => PermissionIO.unit
      case Resource.Rbac                                      => PermissionIO.unit
      case Resource.Env(name)                                 => PermissionIO.unit
      case Resource.Platform                                  => PermissionIO.unit
    }

  /**
   * Resolves clusters through resolveOnAllTarget with ClusterTopologyResolution instead of the
   * plain resolveAll path.
   */
  private def resolveClustersPermissions[T <: Resource.MemberResource: ResourceCodec](
      member: T,
      clusters: Set[Resource.Cluster],
      permissions: Set[PermissionName]
  ): PermissionIO[PermissionError.UnknownDefinition, Map[Resource.Cluster, PermissionRequest.PermissionResult]] =
    PermissionRequest.resolveOnAllTarget(member, clusters, permissions, ClusterTopologyResolution)

  /**
   * Migration runs before each request, and a migration failure becomes a defect through orDie
   * rather than a typed error. The program then runs through the runner with the label and the
   * realm paired with PlatformSchema.schema.
   */
  private def run[E, A](
      label: String,
      realm: v3.domain.Realm
  )
      (
          req: PermissionIO[E, A]
      ): IO[E, A] = migration.migrate(realm).orDie *> runner
    .runRequest(
      label,
      RealmWithSchema(
        realm,
        PlatformSchema.schema
      )
    )(req)
}
