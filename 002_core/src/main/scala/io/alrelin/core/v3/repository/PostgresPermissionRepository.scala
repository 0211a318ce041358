/*
 * Keeps a permission graph for each realm as rows of one Postgres edge table, keyed by graph_id.
 * Each row links a from vertex to a to vertex (id, type and namespace) under a label, and is_role
 * separates role grants from relation edges. Writes insert one row per label, with conflicting
 * rows skipped, and deletes match the same key columns. Reads fetch single hops, or run a
 * recursive query for the subgraph around a source. Every query runs through the inherited run
 * helper and yields a UIO, or an IO for addRelations.
 */
package io.alrelin.core.v3.repository

import cats.implicits._
import doobie.implicits._
import doobie.postgres.implicits._
import doobie.util.fragment.Fragment
import doobie.{Put, Read}
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.domain.{Namespace, Realm, ResourceId, ResourceName}
import io.alrelin.core.v3.repository.PermissionRepository.DagResult
import io.alrelin.core.v3.request.PermissionError.CycleError
import io.alrelin.core.v3.schema.{DefinitionName, RelationName}
import io.alrelin.database.schemas.PermissionsDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio._

final class PostgresPermissionRepository(val database: Database) extends PermissionRepository with DoobieUtils {

  /**
   * Column list shared by both inserts; its order must match the order of the values in addRoles
   * and addRelations.
   */
  private val edgeFields: Fragment =
    fr"""graph_id, from_vertex, from_type, from_ns, to_vertex, to_type, to_ns, label, is_role"""

  private type ReadList[T] = Read[List[T]]
  private type PutList[T]  = Put[List[T]]

  /**
   * List codecs let a Scala list be bound as one array parameter, which the unnest and ANY clauses
   * below need. Namespaces are read by parsing each string and written with mkString.
   */
  implicit val readListRoleId: ReadList[RoleId]                 = RoleId.unsafeAll(Read[List[String]])
  implicit val putListRoleId: PutList[RoleId]                   = RoleId.unsafeAll(Put[List[String]])
  implicit val readListNamespace: ReadList[Namespace]           = Read[List[String]].map(_.map(Namespace.parse))
  implicit val putListNamespace: PutList[Namespace]             = Put[List[String]].contramap(_.map(_.mkString))
  implicit val readListRelationName: ReadList[RelationName]     = RelationName.unsafeAll(Read[List[String]])
  implicit val putListRelationName: PutList[RelationName]       = RelationName.unsafeAll(Put[List[String]])
  implicit val readListDefinitionName: ReadList[DefinitionName] = DefinitionName.unsafeAll(Read[List[String]])
  implicit val putListDefinitionName: PutList[DefinitionName]   = DefinitionName.unsafeAll(Put[List[String]])

  /**
   * Writes role edges from one resource to another. The role set goes in as a single array to
   * unnest, and every row is stored with is_role true.
   */
  override def addRoles(realm: Realm, from: ResourceId, to: ResourceId, roles: Set[RoleId]): UIO[Unit] =
    run(sql"""insert into cdk_permissions.edge($edgeFields) values (
           $realm,
           ${from.id},
           ${from.ref},
           ${from.namespace},
           ${to.id},
           ${to.ref},
           ${to.namespace},
           unnest(${roles.toList}),
           true
       ) on conflict do nothing""".update.run).unit

  /**
   * Deletes only role edges between exactly these two vertices whose label is in the set; ANY over
   * an empty array matches no row, so an empty set deletes nothing.
   */
  override def removeRoles(realm: Realm, from: ResourceId, to: ResourceId, roles: Set[RoleId]): UIO[Unit] =
    run(sql"""delete from cdk_permissions.edge e where
         graph_id = $realm and
         from_vertex = ${from.id} and
         from_type = ${from.ref} and
         from_ns = ${from.namespace} and
         to_vertex = ${to.id} and
         to_type = ${to.ref} and
         to_ns = ${to.namespace} and
         label = ANY(${roles.toList}) and
         is_role
       """.update.run).unit

  /**
   * Reads the outgoing role edges of from and groups them by target: rows (A,r1), (A,r2), (B,r1)
   * give Map(A -> Set(r1, r2), B -> Set(r1)). No edges give an empty map.
   */
  override def getResourceRoles(realm: Realm, from: ResourceId): UIO[Map[ResourceId, Set[RoleId]]] =
    run(
      sql"""select to_vertex, to_type, to_ns, label from cdk_permissions.edge
          where graph_id = $realm and
          from_vertex = ${from.id} and
          from_type = ${from.ref} and
          from_ns = ${from.namespace} and
          is_role
       """
        .query[(ResourceId, RoleId)]
        .to[List]
    ).map(
      _.groupMap(_._1)(_._2)
        .view
        .mapValues(_.toSet)
        .toMap
    )

  /**
   * Column order differs from edgeFields, with the namespaces after label. It must match the field
   * order of Read[DagResult], because the recursive query selects through it with select *.
   */
  private val dagResultFields =
    fr"graph_id, from_vertex, from_type, to_vertex, to_type, label, from_ns, to_ns, is_role"

  override def loadEdges(realm: Realm, source: ResourceId): UIO[Vector[DagResult]] =
    loadEdgesRequest(realm, source, None)

  override def loadEdges(realm: Realm, source: ResourceId, targetType: DefinitionName): UIO[Vector[DagResult]] =
    loadEdgesRequest(realm, source, Some(targetType))

  /**
   * The realm CTE limits rows to one graph. down gathers every edge reachable from source by
   * following from to to. up then starts from the down edges that end at targetType, or from all
   * of down when none is given, and walks back toward source. The result is the set of edges on
   * paths from source to vertices of that type. For example, with S->A, A->B (type T) and A->C
   * (type U), target T gives down = all three and up = {A->B, S->A}. union drops repeated rows,
   * which ends the recursion once no new edges appear.
   */
  private def loadEdgesRequest(
      realm: Realm,
      source: ResourceId,
      targetType: Option[DefinitionName]
  ): UIO[Vector[DagResult]] = {
    // foldMap over the Fragment monoid turns None into an empty fragment, so up then starts from
    // every down edge.
    val targetFilter = targetType.foldMap(targetType => sql"where to_type = $targetType")
    val req          =
      sql"""
    with recursive
    realm as(
        select $dagResultFields from cdk_permissions.edge e where graph_id = $realm
    ),
    down($dagResultFields) as(
      select * from realm e where from_vertex = ${source.id} and from_type = ${source.ref} and from_ns = ${source.namespace}
      union (
       select e.* from realm e, down d
       where e.from_vertex = d.to_vertex and e.from_type = d.to_type and e.from_ns = d.to_ns)
    ),
    up($dagResultFields) as(
      select * from down e $targetFilter
      union (
         select e.* from down e inner join up u on
            e.to_vertex = u.from_vertex and e.to_type = u.from_type and e.to_ns = u.from_ns
      )
    )
    select * from up;
       """.query[DagResult].to[Vector]
    run(req)
  }

  /**
   * Returns every edge of the realm, role and relation edges alike, with no traversal.
   */
  override def loadAllEdges(realm: Realm): UIO[Vector[DagResult]] =
    run(
      sql"""select $dagResultFields from cdk_permissions.edge where graph_id = $realm""".query[DagResult].to[Vector]
    )

  /**
   * Same insert shape as addRoles, but the rows carry is_role false, which marks them as relation
   * edges.
   */
  override def addRelations(
      realm: Realm,
      source: ResourceId,
      target: ResourceId,
      relations: Set[RelationName]
  ): IO[CycleError, Unit] =
    run(
      sql"""
         insert into cdk_permissions.edge($edgeFields) values (
           $realm,
           ${source.id},
           ${source.ref},
           ${source.namespace},
           ${target.id},
           ${target.ref},
           ${target.namespace},
           unnest(${relations.toList}),
           false
         ) on conflict do nothing""".update.run
    ).unit

  /**
   * One hop only: outgoing relation edges to targetType with a label in relations. Each row's
   * (to_vertex, to_ns) pair is turned back into an id of targetType. distinct covers the whole
   * selected row.
   */
  override def listRelatedFrom(
      realm: Realm,
      source: ResourceId,
      targetType: DefinitionName,
      relations: Set[RelationName]
  ): UIO[Set[ResourceId]] =
    run(sql"""
         select distinct(to_vertex), to_ns from cdk_permissions.edge
         where graph_id = $realm and
               from_vertex = ${source.id} and
               from_type = ${source.ref} and
               from_ns = ${source.namespace} and
               to_type = $targetType and
               label = ANY(${relations.toList}) and
               not is_role
       """.query[ResourceName].map(_.asResourceId(targetType)).to[Set])

  /**
   * Mirror of listRelatedFrom: incoming relation edges from sourceType, rebuilt as ids of
   * sourceType.
   */
  override def listRelatedTo(
      realm: Realm,
      target: ResourceId,
      sourceType: DefinitionName,
      relations: Set[RelationName]
  ): UIO[Set[ResourceId]] =
    run(sql"""
         select distinct(from_vertex), from_ns from cdk_permissions.edge
         where graph_id = ${realm} and
               to_vertex = ${target.id} and
               to_type = ${target.ref} and
               to_ns = ${target.namespace} and
               from_type = ${sourceType} and
               label = ANY(${relations.toList}) and
               not is_role
       """.query[ResourceName].map(_.asResourceId(sourceType)).to[Set])

  /**
   * Removes the given relation labels between one exact source and target, and leaves role edges
   * between them untouched.
   */
  override def removeRelations(
      realm: Realm,
      source: ResourceId,
      target: ResourceId,
      relations: Set[RelationName]
  ): UIO[Unit] =
    run(sql"""
         delete from cdk_permissions.edge
         where graph_id = ${realm} and
               from_vertex = ${source.id} and
               from_type = ${source.ref} and
               from_ns = ${source.namespace} and
               to_vertex = ${target.id} and
               to_type = ${target.ref} and
               to_ns = ${target.namespace} and
               label = any(${relations.toList}) and
               not is_role
       """.update.run).unit

  /**
   * Removes incoming relation edges of the target whose source type and label are both in the
   * given sets; if either set is empty, nothing matches.
   */
  override def removeRelationsTo(
      realm: Realm,
      target: ResourceId,
      sourceTypes: Set[DefinitionName],
      relationNames: Set[RelationName]
  ): UIO[Unit] =
    run(sql"""
           delete from cdk_permissions.edge
           where graph_id = ${realm} and
                 to_vertex = ${target.id} and
                 to_type = ${target.ref} and
                 to_ns = ${target.namespace} and
                 from_type = any(${sourceTypes.toList}) and
                 label = any(${relationNames.toList}) and
                 not is_role
         """.update.run).unit

  /**
   * A resource found on both sides shows up once, because the union removes duplicate rows and the
   * result is collected into a Set.
   */
  override def listResources(realm: Realm, resourceType: DefinitionName): UIO[Set[ResourceId]] = {
    // list all resources of a given type that appear in an edge,
    // either on the source side or on the target side
    run(
      sql"""
          select from_vertex, from_ns from cdk_permissions.edge
          where graph_id = ${realm} and from_type = ${resourceType}
          union
          select to_vertex, to_ns from cdk_permissions.edge
          where graph_id = ${realm} and to_type = ${resourceType}
       """.query[ResourceName].map(_.asResourceId(resourceType)).to[Set]
    )
  }

  /**
   * A resource exists here only while some edge in the realm touches it, on either side; a
   * resource with no edges reads as absent.
   */
  override def resourceExists(realm: Realm, resourceId: ResourceId): UIO[Boolean] = {
    run(sql"""
         select exists(
           select 1 from cdk_permissions.edge where
           graph_id = ${realm} and (
             (from_vertex = ${resourceId.id} and
              from_type = ${resourceId.ref} and
              from_ns = ${resourceId.namespace}) or
             (to_vertex = ${resourceId.id} and
              to_type = ${resourceId.ref} and
              to_ns = ${resourceId.namespace})
           )
         )
       """.query[Boolean].unique)
  }

  /**
   * Drops every edge, role or relation, that touches the resource on either side; resourceExists
   * afterwards returns false for it.
   */
  override def deleteResource(realm: Realm, resourceId: ResourceId): UIO[Unit] =
    run(sql"""
         delete from cdk_permissions.edge where
         graph_id = ${realm} and (
                 (from_vertex = ${resourceId.id} and
                  from_type = ${resourceId.ref} and
                  from_ns = ${resourceId.namespace}) or
                 (to_vertex = ${resourceId.id} and
                  to_type = ${resourceId.ref} and
                  to_ns = ${resourceId.namespace})
               )
       """.update.run).unit

}

object PostgresPermissionRepository {

  /**
   * Builds the repository from the sharedDataSource of PermissionsDataSource.
   */
  def layer: URLayer[PermissionsDataSource, PostgresPermissionRepository] =
    DoobieUtils.buildLayer((_: PermissionsDataSource).sharedDataSource)(new PostgresPermissionRepository(_))

}
