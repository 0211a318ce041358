/*
 * Pins edge-case rules of the permission service and its helpers: email case, realm isolation,
 * cleanup when a user is deleted, replacing role bindings, conversion of legacy role ids, JSON
 * decoding of public role ids by resource type, governance scoping per application, cluster
 * deletion, and retrying a failed migration. Tests that use the service run their steps in order
 * on an in-memory instance and assert in the yield block; the role-id and migration tests call the
 * helpers directly.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.*
import io.alrelin.core.v3.request.PermissionIO
import io.alrelin.core.v3.runtime.Interpreter.PermissionRunner
import io.alrelin.testing.ZioRun
import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.{IO, Ref, ZIO}

class PlatformPermissionServiceRulesTest {
  private val realm   = Realm.fromOrganizationId(OrganizationId.defaultOrg)
  private val alice   = Email.wrap("alice@example.com")
  private val bob     = Email.wrap("bob@example.com")
  private val c1      = ClusterId.from("c1")
  private val orders  = Resource.Topic("orders", Some(c1.toString))
  private val consume = Set(BuiltinRole.TopicConsume.id)

  private def withService[A](f: PlatformPermissionService => IO[Any, A]): A =
    ZioRun.run(ZIO.serviceWithZIO[PlatformPermissionService](f).provide(PlatformPermissionService.inMemory))

  @Test def membershipRules(): Unit = withService { s =>
    for {
      // The mixed-case address reads back as alice's lower-case one, and alice then resolves the
      // full global set on the platform through Admin.
      _         <- s.addGroupMembers(realm, "Admin", List(Email.wrap("Alice@Example.COM")))
      members   <- s.getGroupMembers(realm, "Admin")
      admin     <- s.resolvePermissions(realm, alice, Resource.Platform)
      // The same user in the realm of another organization resolves nothing, so group membership
      // does not cross realms.
      elsewhere <- s.resolvePermissions(Realm.fromOrganizationId(OrganizationId(7)), alice, Resource.Platform)
      // bob was never created, yet he is already reported in AllUsers.
      fresh     <- s.getUsersGroup(realm, bob)
      _         <- s.addUserRoles(realm, bob, orders, consume)
      // Deleting bob and creating him again leaves no trace of his earlier binding on orders.
      _         <- s.deleteUser(realm, bob)
      _         <- s.createUser(realm, bob)
      bobRoles  <- s.getUserRoles(realm, bob)
    } yield {
      assertEquals(Set(alice), members)
      assertEquals((GlobalPermissionSet.permissions, Set.empty), (admin, elsewhere))
      assertEquals(Set(Resource.Group.AllUsers), fresh)
      assertEquals(Map.empty, bobRoles.rolesByResource)
    }
  }

  @Test def roleBindingRules(): Unit = withService { s =>
    val (cluster, viewer) = (Resource.Cluster(c1.toString), RoleId("viewer"))
    for {
      _     <- s.addUserRoles(realm, alice, cluster, Set(viewer))
      _     <- s.setUserRoles(realm, alice, orders, consume)
      // Setting an empty role set removes the orders entry entirely; only the cluster binding with
      // viewer's expansion stays.
      _     <- s.setUserRoles(realm, alice, orders, Set.empty)
      user  <- s.getUserRoles(realm, alice)
      _     <- s.addGroupRoles(realm, "g", orders, Set(viewer))
      // consume is accepted on a cluster here; after this and the removal of viewer on orders, the
      // group holds that single binding.
      _     <- s.setGroupRoles(realm, "g", cluster, consume)
      _     <- s.removeGroupRoles(realm, "g", orders, Set(viewer))
      group <- s.getGroupRoles(realm, "g")
    } yield {
      assertEquals(Map(cluster -> (BuiltinRole.oldToNewRole(viewer) + viewer)), user.rolesByResource)
      assertEquals(Map(cluster -> consume), group.rolesByResource)
    }
  }

  @Test def deprecatedRolesAndPublicRoleIds(): Unit = {
    val (editor, viewer, custom) = (RoleId("editor"), RoleId("viewer"), RoleId("custom"))
    // The result is editor's new roles plus custom; neither legacy id is kept, and viewer adds
    // nothing beyond editor's expansion.
    val converted                = BuiltinRole.convertOldRolesToNewOne(Set(editor, viewer, custom))
    assertEquals(BuiltinRole.oldToNewRole(editor) + custom, converted)
    // addOldRole puts a legacy id back when a set holds its whole expansion: editor for converted,
    // viewer for viewer's expansion, and nothing for consume alone.
    assertEquals(converted + editor, BuiltinRole.addOldRole(converted))
    assertEquals(BuiltinRole.oldToNewRole(viewer) + viewer, BuiltinRole.addOldRole(BuiltinRole.oldToNewRole(viewer)))
    assertEquals(consume, BuiltinRole.addOldRole(consume))

    // Each decoder accepts a role id that fits its resource type and encodes it back to the same
    // JSON string.
    val accepted = List(
      decode[PublicTopicRoleId]("\"topicConsume\"").map(_.asJson),
      decode[PublicClusterRoleId]("\"clusterViewACL\"").map(_.asJson),
      decode[PublicPlatformRoleId]("\"userView\"").map(_.asJson),
      decode[PublicKafkaConnectRoleId]("\"kafkaConnectorStatus\"").map(_.asJson),
      decode[PublicKsqlDBRoleId]("\"ksqldbAccess\"").map(_.asJson),
      decode[PublicSubjectRoleId]("\"subjectView\"").map(_.asJson),
      decode[PublicConsumerGroupRoleId]("\"consumerGroupView\"").map(_.asJson)
    )
    assertEquals(List("topicConsume", "clusterViewACL", "userView", "kafkaConnectorStatus", "ksqldbAccess", "subjectView", "consumerGroupView").map(id => Right(id.asJson)), accepted)
    // Ids that belong to another resource type, and legacy ids such as viewer and admin, are
    // refused when decoding.
    val rejected = List(
      decode[PublicTopicRoleId]("\"clusterViewACL\""),
      decode[PublicClusterRoleId]("\"viewer\""),
      decode[PublicPlatformRoleId]("\"admin\""),
      decode[PublicKafkaConnectRoleId]("\"kafkaConnectorUpdate\""),
      decode[PublicConsumerGroupRoleId]("\"topicConsume\"")
    )
    assertTrue(rejected.forall(_.isLeft), rejected.toString)
    // The failure message names the refused role and the resource type it was refused for.
    assertTrue(rejected.head.left.exists(_.getMessage.endsWith("Role clusterViewACL can't be applied to resource topic.")), rejected.head.toString)
  }

  @Test def governanceRules(): Unit = withService { s =>
    val (prod, full) = (GovernanceAppInstanceName("prod"), Set(BuiltinRole.ApplicationResourceFullAccess.id))
    // otherProd is instance prod of application other, built from the same instance name.
    val otherProd    = prod.toResource("other")
    for {
      // flip turns the expected failure into the value: the schema has no ownership relation from
      // an env to a cluster.
      refused <- s.addApplicationOwnershipOnResources(realm, "shop", Map(prod -> List(Resource.Cluster(c1.toString)))).flip
      _       <- s.setTeamApplicationRoles(realm, "other", Left(Resource.User.make(bob)), Map(prod -> full))
      _       <- s.setTeamApplicationRoles(realm, "shop", Left(Resource.User.make(bob)), Map(prod -> full))
      // Clearing bob's roles for shop leaves his binding on other untouched, and full access on an
      // instance resolves to env permission edit there.
      _       <- s.setTeamApplicationRoles(realm, "shop", Left(Resource.User.make(bob)), Map.empty)
      team    <- s.resolvePermissions(realm, bob, Set(otherProd, prod.toResource("shop")))
      _       <- s.addApplicationOwnershipOnResources(realm, "other", Map(prod -> List(orders)))
      _       <- s.setApplicationGroup(realm, "readers", Map(otherProd -> Map(orders -> consume)), Set(alice))
      grouped <- s.resolvePermissions(realm, alice, orders)
      // Setting the group again replaces its mapping; with only an empty dev entry left, alice
      // loses the read she had on orders.
      _       <- s.setApplicationGroup(realm, "readers", Map(GovernanceAppInstanceName("dev").toResource("other") -> Map.empty), Set(alice))
      reset   <- s.resolvePermissions(realm, alice, orders)
      _       <- s.addApplicationOwnershipOnResources(realm, "shop", Map(prod -> List(orders)))
      // Deleting the env prod removes the ownership under it for both shop and other.
      _       <- s.deleteApplicationEnv(realm, "prod")
      left    <- ZIO.foreach(List("shop", "other"))(app => s.getApplicationResources[Resource.Topic](realm, app))
    } yield {
      assertEquals("Can't find relation governance.application.own from governance.env to cluster", refused.getMessage)
      assertEquals((Set(GovernanceEnvPermissionEdit), Set.empty), (team(otherProd), team(prod.toResource("shop"))))
      assertEquals((Set(KafkaTopicsRead, KafkaTopicsDescribe), Set.empty), (grouped, reset))
      assertEquals(List(Map.empty, Map.empty), left)
    }
  }

  @Test def clusterRules(): Unit = withService { s =>
    val connectId = KafkaConnectId.fromClusterId(c1, 0)
    val sink      = Resource.KafkaConnect(KafkaConnectNamespace.ClusterIdAndConnectId(c1.toString, connectId), "sink")
    for {
      // Touching a topic that has no cluster does not create it.
      _        <- s.touchResource(realm, Resource.Topic("t", None))
      noTopic  <- s.resourceExist(realm, Resource.Topic("t", None))
      _        <- s.createCluster(realm, c1, Set(connectId))
      // The connect status role on all clusters gives status, describe and read on a connector of
      // c1; that vanishes with the cluster, while alice's direct binding on orders still resolves
      // afterwards.
      _        <- s.addUserRoles(realm, alice, Resource.Env.AllClusters, Set(BuiltinRole.KafkaConnectStatus.id))
      _        <- s.addUserRoles(realm, alice, orders, consume)
      onSink   <- s.resolvePermissions(realm, alice, sink)
      _        <- s.deleteCluster(realm, c1)
      sinkNow  <- s.resolvePermissions(realm, alice, sink)
      ordersNo <- s.resolvePermissions(realm, alice, orders)
    } yield {
      assertFalse(noTopic)
      assertEquals(Set(KafkaConnectsStatus, KafkaConnectsDescribe, KafkaConnectsRead), onSink)
      assertEquals((Set.empty, Set(KafkaTopicsRead, KafkaTopicsDescribe)), (sinkNow, ordersNo))
    }
  }

  @Test def aFailedMigrationRunsAgainOnTheNextCall(): Unit = {
    // A migration that always fails with a schema error.
    val failing = MigrationService.Migration(PermissionIO.raiseError(io.alrelin.core.v3.request.PermissionError.SchemaNotRespected("lookup failed")))
    val calls = ZioRun.run(
      (for {
        runner    <- ZIO.service[PermissionRunner]
        // The Ref of realms starts empty, and the runner sits on a fresh in-memory repository.
        migration <- Ref.make(Set.empty[Realm]).map(new MigrationService(runner, _, failing))
        // Both calls must fail: the first failure does not mark the realm as migrated, so the
        // second call runs the failing migration again.
        calls     <- ZIO.foreach(List(1, 2))(_ => migration.migrate(realm).either)
      } yield calls).provide(InMemoryPermissionRepository.layer >>> PermissionRunner.live)
    )
    assertTrue(calls.forall(_.isLeft), calls.toString)
  }
}
