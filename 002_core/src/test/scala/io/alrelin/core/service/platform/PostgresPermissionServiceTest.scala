/*
 * Runs one scenario against the in-memory service and against the Postgres-backed service and
 * requires identical results, and skips when no permissions database is configured. The scenario
 * creates two clusters, grants a group role on orders and a wildcard user role on cluster b, reads
 * permissions, members, roles and the graph's resources, then deletes b and reads again.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.{BuiltinRole, PostgresPermissionRepository}
import io.alrelin.database.schemas.PermissionsDataSource
import io.alrelin.testing.ZioRun.run
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import zio.ZIO

import java.util.UUID

class PostgresPermissionServiceTest {
  private val (alice, bob)  = (Email.wrap("alice@example.com"), Email.wrap("bob@example.com"))
  private val (idA, idB)    = (ClusterId.from("a"), ClusterId.from("b"))
  private val orders        = Resource.Topic("orders", Some(idA.toString))
  private val anyTopicOfB   = Resource.Topic("any", Some(idB.toString))

  /**
   * The tuple positions are what the assertions index: 1 is bob's read through the group, 2
   * alice's wildcard read, 3 the members, 6 the read after the delete.
   */
  private def scenario(realm: Realm) = for {
    service     <- ZIO.service[PlatformPermissionService]
    _           <- service.createCluster(realm, idA, Set.empty) *> service.createCluster(realm, idB, Set.empty)
    _           <- service.addGroupMembers(realm, "team", List(alice, bob))
    _           <- service.addGroupRoles(realm, "team", orders, Set(BuiltinRole.TopicConsume.id))
    // The * topic on b is the wildcard that later covers the topic named any.
    _           <- service.addUserRoles(realm, alice, Resource.Topic("*", Some(idB.toString)), Set(BuiltinRole.TopicDelete.id))
    viaGroup    <- service.resolvePermissions(realm, bob, orders)
    viaWildcard <- service.resolvePermissions(realm, alice, anyTopicOfB)
    members     <- service.getGroupMembers(realm, "team")
    roles       <- service.getUserRoles(realm, alice)
    dag         <- service.loadAllDag(realm)
    _           <- service.deleteCluster(realm, idB)
    // Deleting b takes the wildcard's reach with it, so this read is expected to be empty.
    afterDelete <- service.resolvePermissions(realm, alice, anyTopicOfB)
  } yield (viaGroup, viaWildcard, members, roles, dag.dag.allResources, afterDelete)

  @Test def answersLikeTheInMemoryEngine(): Unit = {
    assumeTrue(sys.env.contains("PERMISSIONS_DB_URL") || sys.props.contains("permissions.db.url"), "no database set")
    // A random realm keeps the Postgres rows apart from those of other runs; the in-memory run
    // starts empty anyway.
    val realm    = Realm.wrap(UUID.randomUUID())
    val inMemory = run(scenario(realm).provide(PlatformPermissionService.inMemory))
    val postgres = run(
      scenario(realm).provide(PermissionsDataSource.layer >>> PostgresPermissionRepository.layer >>> PlatformPermissionService.layer)
    )
    // Equality covers all six values, including the resources listed by the graph.
    assertEquals(inMemory, postgres)
    assertTrue(postgres._1.contains(KafkaTopicsRead) && postgres._2.contains(KafkaTopicsDelete) && postgres._6.isEmpty)
    assertEquals(Set(alice, bob), postgres._3)
  }
}
