/*
 * Keeps a per-realm permission graph in memory inside two ZIO Refs. One Ref holds a DAG of
 * relation edges keyed by target resource. The other holds a RoleDAG of role grants keyed by
 * source and then target. Writes replace a realm's map through Ref.update, and reads take a
 * snapshot with Ref.get. loadAllEdges flattens both graphs into one vector of DagResult, and the
 * final flag tells role edges from relation edges.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.domain.{DAG, ResourceId}
import io.alrelin.core.v3.repository.PermissionRepository.DagResult
import io.alrelin.core.v3.repository.InMemoryPermissionRepository.RoleDAG
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.schema.{DefinitionName, RelationName}
import zio.{Ref, UIO, ULayer, ZIO, ZLayer}

class InMemoryPermissionRepository(private val realms: Ref[Map[Realm, DAG]], private val rolesRealms: Ref[Map[Realm, RoleDAG]]) extends PermissionRepository:

  /**
   * Both loadEdges overloads delegate to loadAllEdges, so source and targetType do not narrow the
   * result.
   */
  override def loadEdges(realm: Realm, source: ResourceId): UIO[Vector[DagResult]] = loadAllEdges(realm)

  override def loadEdges(realm: Realm, source: ResourceId, targetType: DefinitionName): UIO[Vector[DagResult]] = loadAllEdges(realm)
  override def loadAllEdges(realm: Realm): UIO[Vector[DagResult]] = for
    dag      <- realms.get.map(_.getOrElse(realm, DAG.empty))
    rolesDag <- rolesRealms.get.map(_.getOrElse(realm, RoleDAG(Map.empty)))
    // DAG entries read target, then relation, then sources, and each source yields one edge
    // flagged false; e.g. target D with relation viewer from {U1, U2} gives the edges U1 to D and
    // U2 to D.
    edges = dag.value.view
      .flatMap((target, sourceWithRelations) =>
        sourceWithRelations.view
          .flatMap((relation, sources) => sources.map(source => DagResult(realm, source.id, source.ref, target.id, target.ref, relation, source.namespace, target.namespace, false)))
      )
      .toVector
    // RoleDAG nests the other way round, source then target then roles; each RoleId becomes its
    // own edge, wrapped as a RelationName and flagged true.
    rolesEdges = rolesDag.value.view
      .flatMap((source, targetWithRelations) =>
        targetWithRelations.view.flatMap((target, roles) => roles.map(role => DagResult(realm, source.id, source.ref, target.id, target.ref, RelationName.wrap(role), source.namespace, target.namespace, true)))
      )
      .toVector
  yield edges ++ rolesEdges

  /**
   * Each relation gets its own Ref.update, so a concurrent reader can see part of the set applied;
   * an empty set changes nothing.
   */
  override def addRelations(realm: Realm, source: ResourceId, target: ResourceId, relations: Set[RelationName]): UIO[Unit] = ZIO.foreachDiscard(relations) { relation =>
    addRelation(realm, source, target, relation)
  }

  private def addRelation(realm: Realm, source: ResourceId, target: ResourceId, relation: RelationName): UIO[Unit] =
    // An unknown realm starts from DAG.empty, so adding never needs the realm to exist.
    realms.update(realmDags => realmDags.updatedWith(realm)(dagOpt => Some(dagOpt.getOrElse(DAG.empty).addRelation(source, target, relation))))

  override def listRelatedFrom(realm: Realm, source: ResourceId, targetType: DefinitionName, relations: Set[RelationName]): UIO[Set[ResourceId]] =
    realms.get.map(realmDags =>
      realmDags
        .get(realm)
        .fold(Set.empty)(dag =>
          dag.value
            .collect {
              // Scans every target key and keeps it when its type equals targetType and any wanted
              // relation lists source among its sources; the cost grows with the realm's whole
              // DAG.
              case (id @ ResourceId(_, ref, _), currentRelations) if targetType == ref && currentRelations.exists((r, resources) => relations.contains(r) && resources.contains(source)) => id
            }
            .toSet
        )
    )

  /**
   * Looks up the target directly, merges the sources of all wanted relations and keeps only those
   * whose ref equals sourceType; an unknown realm or target gives an empty set.
   */
  override def listRelatedTo(realm: Realm, target: ResourceId, sourceType: DefinitionName, relations: Set[RelationName]): UIO[Set[ResourceId]] =
    realms
      .get
      .map(realmDags =>
        realmDags
          .get(realm)
          .flatMap(dag =>
            for
              targetRels <- dag.value.get(target)
              sources = targetRels.view.filterKeys(r => relations.contains(r))
                .mapValues(sources => sources.filter(source => source.ref == sourceType))
                .values
                .flatten
                .toSet
            yield sources
          )
           .getOrElse(Set.empty[ResourceId])
      )
  override def removeRelations(realm: Realm, source: ResourceId, target: ResourceId, relations: Set[RelationName]): UIO[Unit] = ZIO.foreachDiscard(relations) { relation =>
    removeRelation(realm, source, target, relation)
  }

  private def removeRelation(realm: Realm, source: ResourceId, target: ResourceId, relation: RelationName): UIO[Unit] =
    // Unlike addRelation, an unknown realm stays absent instead of getting an empty DAG.
    realms.update(realmDags => realmDags.updatedWith(realm)(dagOpt => dagOpt.map(_.removeRelation(source, target, relation))))

  override def removeRelationsTo(realm: Realm, target: ResourceId, sourceTypes: Set[DefinitionName], relationNames: Set[RelationName]): UIO[Unit] = realms.update(realmDags =>
    realmDags.updatedWith(realm)(
      _.map(dag => {
        // Only the target's own entry changes: its key stays even when its relation map ends up
        // empty, and a missing target stays missing.
        DAG(dag.value.updatedWith(target)(targetRelations => targetRelations.map(_ -- relationNames)))
      })
    )
  )

  override def listResources(realm: Realm, resourceType: DefinitionName): UIO[Set[ResourceId]] = for
    // From the DAG, every target key and every source under it counts as a resource; from the
    // RoleDAG, only the outer keys (the resources that grant roles) count.
    resourceIdFromDag <- realms.get.map(_.get(realm).map(_.value.view.flatMap((rid, map) => map.values.flatten.toSet + rid).toSet).getOrElse(Set.empty[ResourceId]))
    resourceIdFromRoleDag <- rolesRealms.get.map(_.get(realm).map(_.value.keySet).getOrElse(Set.empty[ResourceId]))
  yield (resourceIdFromDag ++ resourceIdFromRoleDag).filter(_.ref == resourceType)

  /**
   * Only the relation DAG is consulted, so a resource known only to the RoleDAG reports false.
   */
  override def resourceExists(realm: Realm, resourceId: ResourceId): UIO[Boolean] = realms.get.map(realmDags => realmDags.get(realm).exists(_.resourceExists(resourceId)))

  override def deleteResource(realm: Realm, resourceId: ResourceId): UIO[Unit] =
    // Runs as two separate updates, the relation DAG first and then the RoleDAG; a realm missing
    // from either map stays missing.
    realms.update(realmDags => realmDags.updatedWith(realm)(_.map(_.deleteResource(resourceId)))) *> rolesRealms.update(realmDags => realmDags.updatedWith(realm)(_.map(_.deleteResource(resourceId))))

  def removeRoles(realm: Realm, from: ResourceId, to: ResourceId, roles: Set[RoleId]): UIO[Unit] =
    rolesRealms.update(realmDags => realmDags.updatedWith(realm) {
      case Some(dag) => Some(dag.removeRoles(from, to, roles))
      // For an unknown realm this stores an empty RoleDAG rather than leaving the realm absent.
      case None => Some(RoleDAG(Map.empty[ResourceId, Map[ResourceId, Set[RoleId]]]))
    })

  def addRoles(realm: Realm, from: ResourceId, to: ResourceId, roles: Set[RoleId]): UIO[Unit] =
    rolesRealms.update(realmDags => realmDags.updatedWith(realm) {
      case Some(dag) => Some(dag.addRoles(from, to, roles))
      case None => Some(RoleDAG(Map.empty).addRoles(from, to, roles))
    })

  def getResourceRoles(realm: Realm, from: ResourceId): UIO[Map[ResourceId, Set[RoleId]]] =
    rolesRealms.get.map(_.get(realm).map(_.getResourceRoles(from)).getOrElse(Map.empty))

object InMemoryPermissionRepository:

  final private[repository] case class RoleDAG(value: Map[ResourceId, Map[ResourceId, Set[RoleId]]]) {
    // An empty set adds no entry, as the Postgres repository inserts no row for it.
    def addRoles(from: ResourceId, to: ResourceId, roles: Set[RoleId]): RoleDAG =
      if (roles.isEmpty) this else RoleDAG(value.updatedWith(from) {
        case Some(rolesWithTarget) => Some(rolesWithTarget.updatedWith(to) {
          // Merges with earlier grants: A to B holding {r1} plus {r2} gives {r1, r2}.
          case Some(oldRoles) => Some(oldRoles ++ roles)
          case None => Some(roles)
        })
        case None => Some(Map(to -> roles))
      })

    /**
     * Removing the last role of a pair drops that target through filter(_.nonEmpty), but the outer
     * entry stays; e.g. A -> {B -> {r1}} minus {r1} leaves A -> {}.
     */
    def removeRoles(from: ResourceId, to: ResourceId, roles: Set[RoleId]): RoleDAG = {
      RoleDAG(value.updatedWith(from) {
        case Some(rolesWithTarget) => Some(rolesWithTarget.updatedWith(to) {
          case Some(oldRoles) => Some(oldRoles -- roles).filter(_.nonEmpty)
          case None => None
        })
        case None => None
      })
    }

    def getResourceRoles(from: ResourceId): Map[ResourceId, Set[RoleId]] = {
      value.get(from).getOrElse(Map.empty[ResourceId, Set[RoleId]])
    }

    /**
     * Drops the resource's own outgoing grants and removes it as a target under every other
     * source; a source left with no targets keeps an empty map.
     */
    def deleteResource(resourceId: ResourceId): RoleDAG = RoleDAG(
      this.value.view.flatMap { (r, relations) =>
        if r == resourceId
        then None
        else Some((r, relations - resourceId))
      }.toMap
    )
  }
  /**
   * Each build of this layer allocates fresh Refs, so separate builds share no state.
   */
  val layer: ULayer[PermissionRepository] = ZLayer(for
    dag <- Ref.make(Map.empty[Realm, DAG])
    roleDAG <- Ref.make(Map.empty[Realm, RoleDAG])
  yield InMemoryPermissionRepository(dag, roleDAG))
