/*
 * Builds the platform's authorization schema once, when the object is initialized. It declares
 * named definitions for the platform, users, public tokens, groups, environments, clusters, Kafka
 * resources and governance entities. Each definition gets relations, which say what may be
 * attached to it, and permissions, which say how access is computed from those relations.
 * relationsSet and permissionsSet choose the permission sets for each definition;
 * declareRelations, declarePermissions and stdResolutionRules turn those sets into entries.
 * Governance builds its three definitions the same way, and Resolver.resolve checks the whole set;
 * a failed check throws on first load.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.v3.Resolver
import io.alrelin.core.v3.dsl._
import io.alrelin.core.v3.schema._
import io.alrelin.core.service.platform.dsl._
import io.alrelin.core.service.platform.PlatformSchema.Governance.{GovernanceApplicationDefinitionName, GovernanceApplicationGroupDefinitionName, GovernanceApplicationInstanceDefinitionName, GovernanceApplicationOwn, GovernanceGroupMember, GovernanceGroupRelatedTo, GovernanceMemberOwn}

object PlatformSchema {

  /**
   * These name vals are initialized in declaration order and must stay above schema, which reads
   * them while the object initializes. The matches in relationsSet and permissionsSet compare
   * against them by equality.
   */
  val PlatformDefinition: DefinitionName = DefinitionName("platform")
  val UserDefinition: DefinitionName = DefinitionName("user")
  val PublicTokenDefinition: DefinitionName = DefinitionName("public.token")
  val GroupDefinition: DefinitionName = DefinitionName("group")
  val EnvironmentDefinition: DefinitionName = DefinitionName("environment")
  val ClusterDefinition: DefinitionName = DefinitionName("cluster")
  val TopicDefinition: DefinitionName = DefinitionName("topic")
  val ConsumerGroupDefinition: DefinitionName = DefinitionName("kafka.consumer.group")
  val KafkaConnectDefinition: DefinitionName = DefinitionName("kafka.connect")
  val KsqlDBDefinition: DefinitionName = DefinitionName("kafka.ksqldb")
  val SubjectDefinition: DefinitionName = DefinitionName("kafka.subject")

  val MemberRelation: RelationName = RelationName("member")
  val OwnRelation: RelationName = RelationName("own")

  object Governance {

    val GovernanceApplicationDefinitionName: DefinitionName = DefinitionName("governance.application")
    val GovernanceApplicationInstanceDefinitionName: DefinitionName = DefinitionName("governance.env")
    val GovernanceApplicationGroupDefinitionName: DefinitionName = DefinitionName("governance.group")

    val GovernanceApplicationOwn: RelationName = RelationName("governance.application.own")
    val GovernanceMemberOwn: RelationName = RelationName("governance.member.own")
    val GovernanceGroupRelatedTo: RelationName = RelationName("governance.group.relatedto")
    val GovernanceGroupMember: RelationName = RelationName("governance.group.member")

    /**
     * For each permission in relationsSet(governance.env), that is the five resource sets plus the
     * env set, adds a relation that group members, users and public tokens may hold. The env also
     * links to a governance group through governance.group.relatedto and to its application
     * through governance.application.own.
     */
    private val EnvRelations: List[UncheckedRelation] = {
      val permissionRelations = PlatformSchema.relationsSet(GovernanceApplicationInstanceDefinitionName).permissions.map { perm => Relation(perm.relationName, GroupDefinition.link(PlatformSchema.MemberRelation) :: UserDefinition.link :: PublicTokenDefinition.link :: Nil) }.toList
      val groupRelatedToRelation = Relation(GovernanceGroupRelatedTo, GovernanceApplicationGroupDefinitionName.link :: Nil)
      val applicationOwnRelation = Relation(GovernanceApplicationOwn, GovernanceApplicationDefinitionName.link :: Nil)
      groupRelatedToRelation :: applicationOwnRelation :: permissionRelations
    }

    /**
     * An application holds a relation for each resource permission with the same three subject
     * kinds. Its owners under governance.member.own may be users or group members but not public
     * tokens, and its own relation points at the platform.
     */
    private val ApplicationRelations: List[UncheckedRelation] = {
      val applicationPermissionRelations = PlatformSchema.relationsSet(GovernanceApplicationDefinitionName).permissions.map { perm => Relation(perm.relationName, GroupDefinition.link(PlatformSchema.MemberRelation) :: UserDefinition.link :: PublicTokenDefinition.link :: Nil) }.toList
      val memberOwnRelation = Relation(GovernanceMemberOwn, GroupDefinition.link(PlatformSchema.MemberRelation) :: UserDefinition.link :: Nil)
      val platformOwnRelation = Relation(PlatformSchema.OwnRelation, PlatformSchema.PlatformDefinition.link :: Nil)
      memberOwnRelation :: platformOwnRelation :: applicationPermissionRelations
    }

    /**
     * Each governance application permission is granted to whoever holds governance.member.own on
     * the application. It is also granted through the permission's entryName evaluated on the
     * platform reached through own.
     */
    private val ApplicationPermissions: List[Permission] = GovernanceApplicationPermissionSet.permissions.map { perm =>
      Permission(perm.permissionName, GovernanceMemberOwn.toPath |+| (PlatformSchema.OwnRelation #> perm.entryName))
    }.toList

    /**
     * An env permission combines three paths. It takes the permission's own relationPath. It takes
     * the owners of the env's application, through governance.application.own then
     * governance.member.own. It also takes entryName on the platform that owns that application.
     */
    private val GovernanceEnvPermissions: List[Permission] = GovernanceEnvPermissionSet.permissions.map { perm =>
      Permission(perm.permissionName, (perm.relationPath |+| (GovernanceApplicationOwn #> GovernanceMemberOwn)) |+| ((GovernanceApplicationOwn #> PlatformSchema.OwnRelation) #> perm.entryName))
    }.toList

    val GovernanceEnvDefinition: UncheckedDefinition =
      UncheckedDefinition(GovernanceApplicationInstanceDefinitionName, relations = EnvRelations, permissions = GovernanceEnvPermissions)

    val GovernanceApplicationDefinition: UncheckedDefinition =
      UncheckedDefinition(GovernanceApplicationDefinitionName, relations = ApplicationRelations, permissions = ApplicationPermissions)

    /**
     * A governance group only records its members, either users or members of a group; it computes
     * no permissions of its own.
     */
    val GovernanceApplicationGroupDefinition: UncheckedDefinition = {
      val groupMemberRelations = Relation(GovernanceGroupMember, UserDefinition.link :: GroupDefinition.link(PlatformSchema.MemberRelation) :: Nil) :: Nil
      UncheckedDefinition(GovernanceApplicationGroupDefinitionName, relations = groupMemberRelations, permissions = Nil)
    }
  }

  /**
   * Definitions are keyed by id with toMap, so a repeated id would keep only the later entry.
   * Environments may be owned by another environment or by the platform, and clusters by an
   * environment's owners. Connect resources are owned through a cluster's own relation rather than
   * the cluster itself. Every resource also links to the application that owns a governance env.
   * If Resolver.resolve yields nothing, toOption.get throws NoSuchElementException.
   */
  val schema: CheckedSchema = Resolver.resolve(Schema(DomainName("io.alrelin.platform"),
    List(
      // Base entity definitions
      UncheckedDefinition(UserDefinition),
      UncheckedDefinition(PublicTokenDefinition),

      UncheckedDefinition(
        id = PlatformDefinition,
        relations = declareGlobalRelations,
        permissions = declareGlobalPermissions
      ),

      UncheckedDefinition(
        id = GroupDefinition,
        relations = List(Relation(MemberRelation, List(UserDefinition.link, GroupDefinition.link(MemberRelation))))
      ),

      UncheckedDefinition(
        id = EnvironmentDefinition,
        relations = Relation(OwnRelation, List(EnvironmentDefinition.link, PlatformDefinition.link)) ::
          declareRelations(relationsSet(EnvironmentDefinition)),
        permissions = declarePermissions(permissionsSet(EnvironmentDefinition))
      ),
      Governance.GovernanceEnvDefinition,
      Governance.GovernanceApplicationDefinition,
      Governance.GovernanceApplicationGroupDefinition,
      UncheckedDefinition(
        id = ClusterDefinition,
        relations = List(Relation(OwnRelation, List(EnvironmentDefinition.link(OwnRelation)))) ++
          declareRelations(relationsSet(ClusterDefinition)),
        permissions = declarePermissions(permissionsSet(ClusterDefinition), clusterExtraRules)
      ),

      // Resources
      UncheckedDefinition(
        id = TopicDefinition,
        supportWildcard = true,
        relations = List(
          Relation(OwnRelation, List(EnvironmentDefinition.link, ClusterDefinition.link, PlatformDefinition.link)),
          Relation(Governance.GovernanceApplicationOwn, List(GovernanceApplicationInstanceDefinitionName.link(Governance.GovernanceApplicationOwn)))
        ) ++ declareRelations(relationsSet(TopicDefinition)),
        permissions = declarePermissions(permissionsSet(TopicDefinition))
      ),
      UncheckedDefinition(
        id = ConsumerGroupDefinition,
        supportWildcard = true,
        relations = List(
          Relation(OwnRelation, List(EnvironmentDefinition.link, ClusterDefinition.link, PlatformDefinition.link)),
          Relation(Governance.GovernanceApplicationOwn, List(GovernanceApplicationInstanceDefinitionName.link(Governance.GovernanceApplicationOwn)))
        ) ++ declareRelations(relationsSet(ConsumerGroupDefinition)),
        permissions = declarePermissions(permissionsSet(ConsumerGroupDefinition))
      ),
      UncheckedDefinition(
        id = KafkaConnectDefinition,
        supportWildcard = true,
        relations = List(
          Relation(OwnRelation, List(EnvironmentDefinition.link, ClusterDefinition.link(OwnRelation))),
          Relation(Governance.GovernanceApplicationOwn, List(GovernanceApplicationInstanceDefinitionName.link(Governance.GovernanceApplicationOwn)))
        ) ++ declareRelations(relationsSet(KafkaConnectDefinition)),
        permissions = declarePermissions(permissionsSet(KafkaConnectDefinition))
      ),
      UncheckedDefinition(
        id = SubjectDefinition,
        supportWildcard = true,
        relations = List(
          Relation(OwnRelation, List(EnvironmentDefinition.link, ClusterDefinition.link, PlatformDefinition.link)),
          Relation(Governance.GovernanceApplicationOwn, List(GovernanceApplicationInstanceDefinitionName.link(Governance.GovernanceApplicationOwn)))
        ) ++ declareRelations(relationsSet(SubjectDefinition)),
        permissions = declarePermissions(permissionsSet(SubjectDefinition))
      ),
      UncheckedDefinition(
        id = KsqlDBDefinition,
        supportWildcard = true,
        relations = List(
          Relation(OwnRelation, List(EnvironmentDefinition.link, ClusterDefinition.link, PlatformDefinition.link)),
          Relation(Governance.GovernanceApplicationOwn, List(GovernanceApplicationInstanceDefinitionName.link(Governance.GovernanceApplicationOwn)))
        ) ++ declareRelations(relationsSet(KsqlDBDefinition)),
        permissions = declarePermissions(permissionsSet(KsqlDBDefinition))
      )
    ).map(d => d.id -> d).toMap))
    .toOption
    .get

  /**
   * Chooses the permissions for which a definition stores directly assignable relations. This can
   * be wider than what it computes: a cluster stores relations for all six sets but only computes
   * cluster permissions.
   */
  def relationsSet(rdef : DefinitionName): PermissionSet = {
    rdef match {
      case PlatformDefinition => GlobalPermissionSet
      case TopicDefinition => TopicPermissionSet
      case SubjectDefinition => SubjectPermissionSet
      case ConsumerGroupDefinition => ConsumerGroupsPermissionSet
      case KafkaConnectDefinition => KafkaConnectPermissionSet
      case KsqlDBDefinition => KsqlDBPermissionSet
      // Cluster and environment accept grants for every resource kind. Through stdResolutionRules,
      // a grant placed here reaches resources owned by them.
      case ClusterDefinition => TopicPermissionSet |+| ClusterPermissionSet |+| SubjectPermissionSet |+| ConsumerGroupsPermissionSet |+| KafkaConnectPermissionSet |+| KsqlDBPermissionSet
      case EnvironmentDefinition => TopicPermissionSet |+| ClusterPermissionSet |+| SubjectPermissionSet |+| ConsumerGroupsPermissionSet |+| KafkaConnectPermissionSet |+| KsqlDBPermissionSet
      case GovernanceApplicationDefinitionName => TopicPermissionSet |+| SubjectPermissionSet |+| ConsumerGroupsPermissionSet |+| KafkaConnectPermissionSet |+| KsqlDBPermissionSet
      case GovernanceApplicationInstanceDefinitionName => TopicPermissionSet |+| SubjectPermissionSet |+| ConsumerGroupsPermissionSet |+| KafkaConnectPermissionSet |+| KsqlDBPermissionSet |+| GovernanceEnvPermissionSet
      case GovernanceApplicationGroupDefinitionName => TopicPermissionSet |+| SubjectPermissionSet |+| ConsumerGroupsPermissionSet |+| KafkaConnectPermissionSet |+| KsqlDBPermissionSet
      // Any unlisted name, such as user, group or public.token, gets no per-permission relations.
      case _ => PermissionSet.empty
    }
  }

  /**
   * Chooses the permissions a definition computes. Environment and governance.group have no case
   * here, so they fall to the empty set and declare no permissions.
   */
  def permissionsSet(rdef : DefinitionName): PermissionSet = {
    rdef match {
      case PlatformDefinition => GlobalPermissionSet
      case TopicDefinition => TopicPermissionSet
      case SubjectDefinition => SubjectPermissionSet
      case KafkaConnectDefinition => KafkaConnectPermissionSet
      case ConsumerGroupDefinition => ConsumerGroupsPermissionSet
      case ClusterDefinition => ClusterPermissionSet
      case KsqlDBDefinition => KsqlDBPermissionSet
      case GovernanceApplicationDefinitionName => GovernanceApplicationPermissionSet
      case GovernanceApplicationInstanceDefinitionName => GovernanceEnvPermissionSet
      case _ => PermissionSet.empty
    }
  }

  /**
   * Walks every PlatformPermission rather than only the global set. The platform therefore holds a
   * relation for each permission, assignable to users and group members, which ownership paths
   * ending at the platform can read.
   */
  private def declareGlobalRelations: List[UncheckedRelation] =
    PlatformPermission.permissions
      .map(perm => Relation(perm.relationName, GroupDefinition.link(MemberRelation) :: UserDefinition.link :: Nil))
      .toList

  /**
   * Global permissions resolve only through their relationPath, without the ownership or
   * governance rules that stdResolutionRules adds.
   */
  private def declareGlobalPermissions: List[Permission] =
    GlobalPermissionSet.permissions.map { perm => Permission(perm.permissionName, perm.relationPath) }.toList

  /* Group members, users and governance entities may be directly related to each permission.
   */
  private def declareRelations(permissionsSet: PermissionSet): List[UncheckedRelation] =
    // Public tokens are not among these subjects, unlike the relations built inside Governance.
    permissionsSet.permissions
      .map(perm => Relation(perm.relationName, GroupDefinition.link(MemberRelation) :: UserDefinition.link :: GovernanceApplicationInstanceDefinitionName.link :: GovernanceApplicationDefinitionName.link :: GovernanceApplicationGroupDefinitionName.link :: Nil))
      .toList

  /**
   * Adds the five sub-resource rules to KafkaClustersConnect, so anyone who could describe topics,
   * read subjects, describe groups or connects, or access ksqlDB through the cluster also gets
   * connect.
   */
  private def clusterExtraRules: Map[PlatformPermission, PermissionAST] = {
    val subResourcePermissions = List(PlatformPermission.KafkaTopicsDescribe, PlatformPermission.KafkaSubjectsRead, PlatformPermission.KafkaGroupsDescribe, PlatformPermission.KafkaConnectsDescribe, PlatformPermission.KafkaKsqldbsAccess)

    subResourcePermissions match {
      case Nil => Map.empty
      case x :: xs =>
        // The fold starts from the KafkaTopicsDescribe rules and combines the other four in list
        // order, leaving one combined tree. The Nil case cannot occur with this fixed five-element
        // list.
        val ast = xs.foldLeft(stdResolutionRules(x)) { case (acc, p) => acc |+| stdResolutionRules(p) }
        Map(
          PlatformPermission.KafkaClustersConnect -> ast
        )
    }
  }

  /**
   * Every permission gets stdResolutionRules; extraRules only adds to a permission that has an
   * entry and never replaces its base rule.
   */
  private def declarePermissions(permissionsSet: PermissionSet, extraRules: Map[PlatformPermission, PermissionAST] = Map.empty): List[Permission] =
    permissionsSet.permissions
      .map { perm =>
        val baseRule = stdResolutionRules(perm)
        // For a cluster, KafkaClustersConnect becomes the clusterExtraRules tree combined with its
        // own standard rule; every other cluster permission keeps only its standard rule.
        val allRules = extraRules.get(perm).map(_ |+| baseRule).getOrElse(baseRule)
        Permission(perm.permissionName, allRules)
      }
      .toList

  // Direct relation, ownership, and governance application / group membership
  private def stdResolutionRules(perm: PlatformPermission) = {
    val BasicRules = perm.relationPath
    // Evaluates the permission's entryName on whatever the own relation points to. For example, a
    // topic owned by a cluster passes a topic permission when that cluster grants it.
    val OwnerShipRules = OwnRelation #> perm.entryName
    // Members of a governance group that holds the permission's relation itself and whose
    // application instance, reached through governance.group.relatedto, holds it too; the
    // constraint makes both paths go through the same governance.group.
    val GovernanceGroupRules = ((perm.entryName #> GovernanceGroupMember) |&| ((perm.entryName #> GovernanceGroupRelatedTo) #> GovernanceGroupMember)) constraint Constraint.EQ(GovernanceApplicationGroupDefinitionName)
    // Covers three governance grants found in the entryName relation. The owners of an env's
    // application qualify, through governance.application.own then governance.member.own. An
    // attached governance entity's own entryName also qualifies, as do the constrained group
    // members above.
    val GovernanceRules = (((perm.entryName #> GovernanceApplicationOwn) #> GovernanceMemberOwn) |+| (perm.entryName #> perm.entryName)) |+| GovernanceGroupRules

    (BasicRules |+| OwnerShipRules) |+| GovernanceRules
  }

}
