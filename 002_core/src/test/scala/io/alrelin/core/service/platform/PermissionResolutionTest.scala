/*
 * Checks how the permission service turns grants into each caller's permissions. A user's
 * permissions can come through group membership, topic wildcards and prefixes, roles on a cluster,
 * and Kafka Connect roles. Application instance tokens get what their instance was granted, while
 * an admin token gets permissions on every kind of resource. The last test shows that the service
 * built over an in-memory repository layer answers like `inMemory`.
 */
package io.alrelin.core.service.platform

import cats.data.NonEmptyList
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.{BuiltinRole, InMemoryPermissionRepository}
import io.alrelin.testing.ZioRun.run
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.ZIO
import zio.prelude.NonEmptySet

import java.time.Instant
import java.util.UUID

class PermissionResolutionTest {
  private val org      = OrganizationId.defaultOrg
  private val realm    = Realm.fromOrganizationId(org)
  private val alice    = Email.wrap("alice@example.com")
  private val bob      = Email.wrap("bob@example.com")
  /**
   * Clusters appear in resources as the text of their `ClusterId`.
   */
  private val clusterA = ClusterId.from("a").toString
  private val clusterB = ClusterId.from("b").toString

  /**
   * Each test gets a fresh in-memory service, so grants never leak from one test to another.
   */
  private def withService[A](f: PlatformPermissionService => ZIO[Any, Throwable, A]): A =
    run(ZIO.serviceWithZIO[PlatformPermissionService](f).provide(PlatformPermissionService.inMemory))

  @Test def userPermissionsComeFromGroupsWildcardsAndClusterRoles(): Unit = withService { service =>
    for {
      _       <- service.createCluster(realm, ClusterId.from("a"), Set.empty)
      _       <- service.createCluster(realm, ClusterId.from("b"), Set.empty)
      // alice gets the consume role on `orders` in cluster a only through the group "team".
      _       <- service.addGroupMembers(realm, "team", List(alice))
      _       <- service.addGroupRoles(realm, "team", Resource.Topic("orders", Some(clusterA)), Set(BuiltinRole.TopicConsume.id))
      // "*" in cluster b covers every topic in that cluster.
      _       <- service.addUserRoles(realm, alice, Resource.Topic("*", Some(clusterB)), Set(BuiltinRole.TopicDelete.id))
      _       <- service.addUserRoles(realm, alice, Resource.Cluster(clusterA), Set(BuiltinRole.ClusterViewBroker.id))
      // bob's grant uses the prefix pattern "orders*" rather than the literal topic name.
      _       <- service.addUserRoles(realm, bob, Resource.Topic("orders*", Some(clusterA)), Set(BuiltinRole.TopicDelete.id))
      _       <- service.addUserRoles(realm, alice, Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId(clusterA), "sink"), Set(BuiltinRole.KafkaConnectStatus.id))
      topics  <- service.resolvePermissions(realm, alice, Set(Resource.Topic("orders", Some(clusterA)), Resource.Topic("payments", Some(clusterA)), Resource.Topic("any", Some(clusterB))))
      // `getPermissions` returns pairs, which are turned into a map for lookup.
      cluster <- service.getPermissions(realm, alice, NonEmptyList.of(Resource.Cluster(clusterA), Resource.Cluster(clusterB))).map(_.toMap[Resource, Set[PlatformPermission]])
      connect <- service.resolvePermissions(realm, alice, Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId(clusterA), "sink"))
      byBob   <- service.resolvePermissions(realm, bob, Resource.Topic("orders", Some(clusterA)))
      // `resolveRBAC` takes the organization rather than the realm, and includes a resource in a
      // cluster that was never created.
      rbac    <- service.resolveRBAC(org, alice, NonEmptySet(Resource.Topic("orders", Some(clusterA)), Resource.Topic("nowhere", Some("unknown"))))
    } yield {
      assertTrue(topics(Resource.Topic("orders", Some(clusterA))).contains(KafkaTopicsRead))
      // alice has no grant on `payments` in cluster a, and her wildcard applies only in cluster b.
      assertEquals(Set.empty, topics(Resource.Topic("payments", Some(clusterA))))
      assertTrue(byBob.contains(KafkaTopicsDelete), "the prefix \"orders*\" and the literal \"orders\" are both nodes")
      assertTrue(topics(Resource.Topic("any", Some(clusterB))).contains(KafkaTopicsDelete), "a role on the cluster's \"*\" reaches its topics")
      // The cluster role gives config read on cluster a but nothing on cluster b.
      assertTrue(cluster(Resource.Cluster(clusterA)).contains(KafkaClustersConfigRead))
      assertFalse(cluster(Resource.Cluster(clusterB)).contains(KafkaClustersConfigRead))
      // Resolving the status role also adds `KafkaConnectsRead`.
      assertEquals(Set(KafkaConnectsStatus, KafkaConnectsDescribe, KafkaConnectsRead), connect, "the deprecated KafkaConnectsRead is added")
      assertEquals(Set.empty, rbac(Resource.Topic("nowhere", Some("unknown"))), "a resource with no node gives nothing")
      assertTrue(rbac(Resource.Topic("orders", Some(clusterA))).contains(KafkaTopicsRead))
    }
  }

  @Test def tokensResolveThroughTheirInstanceOrGetEverything(): Unit = withService { service =>
    val tokenId = UUID.randomUUID()
    // The token is tied to instance "prod"; its id is what gets bound to the instance below.
    val appToken = ApiCaller.Token.ApplicationInstanceToken(tokenId, org, ResourceName.wrap("prod"), "t", "hash", None, None, None, Instant.EPOCH)
    val admin    = ApiCaller.Token.AdminToken(UUID.randomUUID(), org, "admin", "hash", None, None, None, Instant.EPOCH)
    val topic    = Resource.Topic("orders", Some(clusterA))
    // One resource of each kind, so the admin token is checked across all of them.
    val everyKind = List(
      topic,
      Resource.Subject("orders-value", Some(clusterA)),
      Resource.ConsumerGroup("billing", Some(clusterA)),
      Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId(clusterA), "sink"),
      Resource.KsqlDB("ksql", Some(clusterA)),
      Resource.Cluster(clusterA),
      Resource.Platform,
      Resource.GovernanceApplication("shop"),
      Resource.GovernanceApplicationInstance("prod", "shop")
    )
    for {
      _        <- service.createCluster(realm, ClusterId.from("a"), Set.empty)
      // The role goes to instance "prod" of application "shop", and the token is then bound to
      // that instance by its id.
      _        <- service.addApplicationInstanceRoles(realm, "shop", "prod", topic, Set(BuiltinRole.TopicConsume.id))
      _        <- service.addApplicationInstanceToken(realm, "shop", "prod", tokenId.toString)
      viaToken <- service.resolvePermissions(realm, appToken, Set(topic, Resource.Topic("payments", Some(clusterA))))
      // Each resource is asked about on its own, and its permissions are flattened into one set.
      asAdmin  <- ZIO.foreach(everyKind)(resource => service.getPermissions(realm, admin, NonEmptyList.of(resource)).map(_.values.flatten.toSet))
    } yield {
      assertTrue(viaToken(topic).contains(KafkaTopicsRead))
      assertEquals(Set.empty, viaToken(Resource.Topic("payments", Some(clusterA))))
      // The admin token has at least one permission on each kind of resource, and on the topic
      // that includes delete.
      everyKind.zip(asAdmin).foreach { case (resource, permissions) => assertTrue(permissions.nonEmpty, s"admin token on $resource") }
      assertTrue(asAdmin.head.contains(KafkaTopicsDelete))
    }
  }

  /**
   * The grant and the lookup run on the service built by `layer`, so it must hold state in the
   * repository layer it is given.
   */
  @Test def theLayerOverARepositoryAnswersLikeInMemory(): Unit = {
    // the service built by `layer` over a repository layer answers like `inMemory`
    val result = run(
      (for {
        service <- ZIO.service[PlatformPermissionService]
        _       <- service.addUserRoles(realm, alice, Resource.Topic("orders", Some(clusterA)), Set(BuiltinRole.TopicConsume.id))
        topic   <- service.resolvePermissions(realm, alice, Resource.Topic("orders", Some(clusterA)))
      } yield topic).provide(InMemoryPermissionRepository.layer >>> PlatformPermissionService.layer)
    )
    assertTrue(result.contains(KafkaTopicsRead))
  }
}
