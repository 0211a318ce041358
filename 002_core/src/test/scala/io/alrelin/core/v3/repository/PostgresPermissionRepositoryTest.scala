/*
 * Exercises the Postgres permission repository directly: it stores relation edges and role edges
 * per realm, answers lookups by source, target and definition type, and removes edges by kind or
 * together with a whole resource. The repository is built lazily, so tests skipped for lack of a
 * database never build it. Each test uses a random realm, so rows from other runs and tests do not
 * interfere.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.domain.{Namespace, Realm, ResourceId}
import io.alrelin.core.v3.schema.{DefinitionName, RelationName}
import io.alrelin.database.schemas.PermissionsDataSource
import io.alrelin.testing.ZioRun
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{BeforeEach, Test}
import zio.ZIO

import java.util.UUID

class PostgresPermissionRepositoryTest {

  @BeforeEach def needsDatabase(): Unit =
    assumeTrue(sys.env.contains("PERMISSIONS_DB_URL") || sys.props.contains("permissions.db.url"), "no database set")

  private lazy val repository = ZioRun.run(
    ZIO.service[PostgresPermissionRepository].provide(PermissionsDataSource.layer, PostgresPermissionRepository.layer)
  )

  private val (userType, groupType, topicType) = (DefinitionName("user"), DefinitionName("group"), DefinitionName("topic"))
  // the blank chunk is dropped, so the namespace reads back from the database as it was written
  private val namespace                        = Namespace.Root / "cluster-1" / " " / "team"
  private val user                             = ResourceId("alice", userType)
  private val group                            = ResourceId("devs", groupType, namespace)
  private val topic                            = ResourceId("orders", topicType, namespace)
  private val member                           = RelationName("member")
  private val reader                           = RoleId("reader")

  /**
   * Projects each edge to a tuple whose last element tells a role from a relation, and collects
   * them into a set so that order does not matter.
   */
  private def edges(realm: Realm) =
    ZioRun.run(repository.loadAllEdges(realm)).map(e => (e.sourceId, e.sourceNamespace, e.label, e.targetId, e.targetNamespace, e.isRole)).toSet

  @Test def storesRelationsAndRolesOfARealm(): Unit = {
    val realm = Realm.wrap(UUID.randomUUID())
    // Every add runs twice, and the count of two edges shows that a repeated add stores nothing
    // new.
    ZioRun.run(
      repository.addRelations(realm, user, group, Set(member)) *> repository.addRelations(realm, user, group, Set(member)) *>
        repository.addRoles(realm, group, topic, Set(reader)) *> repository.addRoles(realm, group, topic, Set(reader))
    )
    val relationEdge = ("alice", Namespace.Root, member, "devs", namespace, false)
    val roleEdge     = ("devs", namespace, reader, "orders", namespace, true)
    assertEquals(2, ZioRun.run(repository.loadAllEdges(realm)).size)
    assertEquals(Set(relationEdge, roleEdge), edges(realm))
    assertEquals(Map(topic -> Set(reader)), ZioRun.run(repository.getResourceRoles(realm, group)))
    assertEquals(2, ZioRun.run(repository.loadEdges(realm, user)).size)
    // Filtering by the group type keeps only the edge that leads to the group.
    assertEquals(Vector("devs"), ZioRun.run(repository.loadEdges(realm, user, groupType)).map(_.targetId))
    assertEquals(Set(group), ZioRun.run(repository.listRelatedFrom(realm, user, groupType, Set(member))))
    assertEquals(Set(user), ZioRun.run(repository.listRelatedTo(realm, group, userType, Set(member))))
    assertEquals(Set(topic), ZioRun.run(repository.listResources(realm, topicType)))
    assertTrue(ZioRun.run(repository.resourceExists(realm, topic)))
    // A fresh realm does not see the topic.
    assertFalse(ZioRun.run(repository.resourceExists(Realm.wrap(UUID.randomUUID()), topic)))

    // Removing the relations from users into group drops the membership edge and leaves the role
    // edge.
    ZioRun.run(repository.removeRelationsTo(realm, group, Set(userType), Set(member)))
    assertEquals(Set(roleEdge), edges(realm))
    ZioRun.run(repository.removeRoles(realm, group, topic, Set(reader)) *> repository.addRelations(realm, user, group, Set(member)))
    assertEquals(Set(relationEdge), edges(realm))
    // deleteResource on group clears both the membership edge that leads into it and the role edge
    // that leaves it.
    ZioRun.run(repository.removeRelations(realm, user, group, Set(member)) *> repository.addRoles(realm, group, topic, Set(reader)))
    ZioRun.run(repository.deleteResource(realm, group))
    assertEquals(Set.empty, edges(realm))
  }

  /**
   * A relation and a role share the label member between the same two resources, and they must
   * stay two separate edges.
   */
  @Test def roleAndRelationEdgesWithOneLabelAreKeptApart(): Unit = {
    val realm = Realm.wrap(UUID.randomUUID())
    ZioRun.run(repository.addRelations(realm, user, group, Set(member)) *> repository.addRoles(realm, user, group, Set(RoleId("member"))))
    assertEquals(2, edges(realm).size)
    // Removing the role leaves only the relation edge.
    ZioRun.run(repository.removeRoles(realm, user, group, Set(RoleId("member"))))
    assertEquals(Set(false), edges(realm).map(_._6))
    // Removing relations leaves only the role edge, and removeRelations below does the same.
    ZioRun.run(repository.addRoles(realm, user, group, Set(RoleId("member"))) *> repository.removeRelationsTo(realm, group, Set(userType), Set(member)))
    assertEquals(Set(true), edges(realm).map(_._6))
    ZioRun.run(repository.addRelations(realm, user, group, Set(member)) *> repository.removeRelations(realm, user, group, Set(member)))
    assertEquals(Set(true), edges(realm).map(_._6))
    // Relation lookups ignore the remaining role edge, so both come back empty.
    val related = ZioRun.run(repository.listRelatedFrom(realm, user, groupType, Set(member)) <*> repository.listRelatedTo(realm, group, userType, Set(member)))
    assertEquals((Set.empty, Set.empty), related)
  }
}
