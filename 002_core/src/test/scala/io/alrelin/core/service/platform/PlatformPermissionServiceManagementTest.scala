/*
 * Drives the in-memory permission service through its management calls and checks what each change
 * does to resolved permissions and stored bindings. Each test builds its own service from the
 * in-memory layer and runs one ZIO for-comprehension, so the steps share state strictly in the
 * order written and later reads see earlier writes and removals. Values are captured at chosen
 * points and compared only in the yield block, which is why several names describe a moment, such
 * as before or after a delete. All tests work in the realm of the default organization.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.testing.ZioRun
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.{IO, ZIO}

import java.net.URI
import java.time.Instant
import java.util.UUID

class PlatformPermissionServiceManagementTest {
  private val realm   = Realm.fromOrganizationId(OrganizationId.defaultOrg)
  private val alice   = Email.wrap("alice@example.com")
  private val bob     = Email.wrap("bob@example.com")
  private val c1      = ClusterId.from("c1")
  private val cluster = Resource.Cluster(c1.toString)
  private val orders  = Resource.Topic("orders", Some(c1.toString))
  /**
   * Copying orders keeps its cluster, so pay is a second topic on c1.
   */
  private val pay     = orders.copy(nameOrPattern = "payments")
  /**
   * prod is the instance resource that ownership results are keyed by, while inProd is the bare
   * instance name that the ownership calls take; the assertions pair them for instance prod of
   * application shop.
   */
  private val prod    = Resource.GovernanceApplicationInstance("prod", "shop")
  private val inProd  = GovernanceAppInstanceName("prod")

  /**
   * Provides the in-memory layer to the effect that f builds, runs it to completion through
   * ZioRun.run and hands its value back to the test.
   */
  private def withService[A](f: PlatformPermissionService => IO[Any, A]): A =
    ZioRun.run(ZIO.serviceWithZIO[PlatformPermissionService](f).provide(PlatformPermissionService.inMemory))

  @Test def usersAndGroups(): Unit = withService { s =>
    for {
      _         <- s.createUser(realm, alice)
      // Alice has no role bound yet, but the assertion still expects six platform read permissions
      // for her, so a plain user starts with platform read access.
      platform  <- s.resolvePermissions(realm, alice, Resource.Platform)
      _         <- s.addGroupMembers(realm, "team", List(alice, bob))
      _         <- s.addGroupRoles(realm, "team", orders, Set(BuiltinRole.TopicConsume.id))
      members   <- s.getGroupMembers(realm, "team")
      // Alice was only added to team explicitly, yet her groups also include the built-in AllUsers
      // group.
      groups    <- s.getUsersGroup(realm, alice)
      _         <- s.removeGroupMembers(realm, "team", List(alice))
      // Removing alice from team drops the topic role she inherited from it, while bob still reads
      // orders through the group.
      aliceRead <- s.resolvePermissions(realm, alice, orders)
      bobRead   <- s.resolvePermissions(realm, bob, orders)
      _         <- s.deleteGroup(realm, "team")
      // Deleting the group removes the bindings it carried, so bob's read on orders is gone too.
      bobAfter  <- s.resolvePermissions(realm, bob, orders)
      _         <- s.deleteUser(realm, bob)
      // Only alice remains in AllUsers once bob is deleted.
      allUsers  <- s.getGroupMembers(realm, "AllUsers")
    } yield {
      assertEquals(Set(PlatformSettingsRead, PlatformLicensesRead, PlatformUsersRead, PlatformGroupsRead, PlatformConnectionsPartialread, PlatformConnectionsPersonalread), platform)
      assertEquals(Set(alice, bob), members)
      assertEquals(Set(Resource.Group.AllUsers, Resource.Group("team")), groups)
      // bobRead(KafkaTopicsRead) applies the set as a membership test, so it yields true.
      assertEquals((Set.empty, true, Set.empty), (aliceRead, bobRead(KafkaTopicsRead), bobAfter))
      assertEquals(Set(alice), allUsers)
    }
  }

  @Test def roleBindings(): Unit = withService { s =>
    val viewer = RoleId("viewer")
    for {
      _          <- s.addUserRoles(realm, alice, orders, Set(BuiltinRole.TopicConsume.id))
      // setUserRoles replaces the roles on orders rather than adding to them: the consume role
      // from the step before is gone, and produce alone resolves to write and describe.
      _          <- s.setUserRoles(realm, alice, orders, Set(BuiltinRole.TopicProduce.id))
      produce    <- s.resolvePermissions(realm, alice, orders)
      // viewer is a legacy role id; getUserRoles reports it expanded to its new roles plus the
      // legacy id itself.
      _          <- s.addUserRoles(realm, alice, cluster, Set(viewer))
      userRoles  <- s.getUserRoles(realm, alice)
      _          <- s.removeUserRoles(realm, alice, cluster, Set(viewer))
      _          <- s.removeUserRoles(realm, alice, orders, Set(BuiltinRole.TopicProduce.id))
      // Once both resources lose their last role, they drop out of rolesByResource instead of
      // staying with empty sets.
      userAfter  <- s.getUserRoles(realm, alice)
      _          <- s.addGroupMembers(realm, "team", List(bob))
      _          <- s.addGroupRoles(realm, "team", orders, Set(BuiltinRole.TopicConsume.id, BuiltinRole.TopicDelete.id))
      // Replacing consume and delete with delete alone leaves bob with delete and describe on
      // orders.
      _          <- s.setGroupRoles(realm, "team", orders, Set(BuiltinRole.TopicDelete.id))
      bobOrders  <- s.resolvePermissions(realm, bob, orders)
      _          <- s.removeGroupRoles(realm, "team", orders, Set(BuiltinRole.TopicDelete.id))
      _          <- s.addGroupRoles(realm, "team", cluster, Set(RoleId("editor")))
      // orders lost its last group role, so only the cluster binding with editor's expansion is
      // left.
      groupRoles <- s.getGroupRoles(realm, "team")
      // getRoles lists every built-in role, and getRoleById answers None for an id it does not
      // know.
      roles      <- s.getRoles(realm)
      byId       <- s.getRoleById(realm, BuiltinRole.TopicConsume.id)
      unknown    <- s.getRoleById(realm, RoleId("nope"))
    } yield {
      assertEquals(Set(KafkaTopicsWrite, KafkaTopicsDescribe), produce)
      assertEquals(BuiltinRole.oldToNewRole(viewer) + viewer, userRoles.rolesByResource(cluster))
      // Subtracting the cluster key leaves exactly the orders binding, which holds only the
      // produce role.
      assertEquals(Map(orders -> Set(BuiltinRole.TopicProduce.id)), userRoles.rolesByResource - cluster)
      assertEquals(Map.empty, userAfter.rolesByResource)
      assertEquals(Map(cluster -> (BuiltinRole.oldToNewRole(RoleId("editor")) + RoleId("editor"))), groupRoles.rolesByResource)
      assertEquals(Set(KafkaTopicsDelete, KafkaTopicsDescribe), bobOrders)
      assertEquals(BuiltinRole.AllRoles, roles)
      assertEquals((Some(BuiltinRole.TopicConsume), None), (byId, unknown))
    }
  }

  @Test def clusters(): Unit = withService { s =>
    // Checks that the cluster itself exists, and the wildcard topic and wildcard connect resources
    // of c1; the checks run again each time exist is used.
    def exist = ZIO.collectAll(List(s.resourceExist(realm, cluster), s.resourceExist(realm, orders.copy(nameOrPattern = "*")),
      s.resourceExist(realm, Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId(c1.toString), "*"))))
    for {
      // Creating c1 with one connect id is what makes all three existence checks true.
      _        <- s.createCluster(realm, c1, Set(KafkaConnectId.fromClusterId(c1, 0)))
      // The binding sits on the all-clusters environment, not on c1, yet it reaches c1: alice gets
      // config read and connect there.
      _        <- s.addUserRoles(realm, alice, Resource.Env.AllClusters, Set(BuiltinRole.ClusterViewBroker.id))
      before   <- s.resolvePermissions(realm, alice, cluster)
      exists   <- exist
      // Touching a subject on cluster c2, which was never created, is enough for resourceExist to
      // report cluster c2.
      _        <- s.touchResource(realm, Resource.Subject("s", Some("c2")))
      touched  <- s.resourceExist(realm, Resource.Cluster("c2"))
      // After c1 is deleted, alice resolves nothing on it although her environment binding was
      // never removed, and all three existence checks turn false.
      _        <- s.deleteCluster(realm, c1)
      after    <- s.resolvePermissions(realm, alice, cluster)
      gone     <- exist
    } yield {
      assertEquals(Set(KafkaClustersConfigRead, KafkaClustersConnect), before)
      assertEquals((List(true, true, true), true), (exists, touched))
      assertEquals((Set.empty, List(false, false, false)), (after, gone))
    }
  }

  @Test def graphView(): Unit = withService { s =>
    for {
      _   <- s.addGroupMembers(realm, "team", List(alice))
      _   <- s.addGroupRoles(realm, "team", orders, Set(BuiltinRole.TopicConsume.id))
      dag <- s.loadAllDag(realm)
    } yield {
      // The graph prints as a link whose URL fragment holds the DOT source; getFragment returns
      // that fragment decoded.
      val link = dag.toString
      assertTrue(link.startsWith("https://dreampuf.github.io/GraphvizOnline#"), link)
      val dot = new URI(link).getFragment
      // Membership edges are labelled member and role edges role<roleId>; a topic node names its
      // cluster in the path.
      for (part <- List("digraph DAG {", "\"user://alice@example.com\" -> \"group://team\" [ label=\"member\" ];", s"\"group://team\" -> \"topic:/clusters/$c1/orders\" [ label=\"role<topicConsume>\" ];"))
        assertTrue(dot.contains(part), dot)
    }
  }

  @Test def applicationOwnership(): Unit = withService { s =>
    for {
      // Instance prod of shop owns orders and pay; pay, listed in the last set, gets only the
      // browse and support roles, while orders also gets ops, as the role assertion shows.
      _        <- s.addApplicationOwnershipOnResources(realm, "shop", Map(inProd -> List(orders, pay)), Set(pay))
      // Left names a user as owner; Right, used further down, names a group.
      _        <- s.setApplicationOwner(realm, Left(Resource.User.make(alice)), "shop")
      owned    <- s.getApplicationResources[Resource.Topic](realm, "shop")
      roles    <- s.getApplicationInstanceRoles(realm, "prod", "shop")
      // As owner, alice gets the full topic set on orders, but on pay, which lacks the ops role,
      // she has no create, delete, config edit or add-partition.
      byAlice  <- s.resolvePermissions(realm, alice, Set(orders, pay))
      // Owning the application also gives alice edit rights on it.
      app      <- s.resolvePermissions(realm, alice, Resource.GovernanceApplication("shop"))
      // Setting a group as owner replaces alice, and afterwards she resolves nothing on pay.
      _        <- s.setApplicationOwner(realm, Right(Resource.Group("team")), "shop")
      _        <- s.addGroupMembers(realm, "team", List(bob))
      // Removing orders from prod's ownership leaves pay, on which bob, through team, now has
      // exactly what alice had.
      _        <- s.removeApplicationOwnershipOnResources(realm, "shop", Map(inProd -> List(orders)))
      left     <- s.getApplicationResources[Resource.Topic](realm, "shop")
      byBob    <- s.resolvePermissions(realm, bob, Set(orders, pay))
      aliceNow <- s.resolvePermissions(realm, alice, pay)
    } yield {
      val (browse, support, ops) = (BuiltinRole.ApplicationResourceBrowseAccess.id, BuiltinRole.ApplicationResourceSupportAccess.id, BuiltinRole.ApplicationResourceOpsAccess.id)
      assertEquals(Map(prod -> Set(orders, pay)), owned)
      assertEquals(Map(orders -> Set(browse, support, ops), pay -> Set(browse, support)), roles.rolesByResource)
      assertEquals(TopicPermissionSet.permissions, byAlice(orders))
      assertEquals(TopicPermissionSet.permissions -- Set(KafkaTopicsCreate, KafkaTopicsDelete, KafkaTopicsConfigEdit, KafkaTopicsAddPartition), byAlice(pay))
      assertTrue(app(GovernanceApplicationsEdit), app.toString)
      assertEquals(Map(prod -> Set(pay)), left)
      assertEquals((Set.empty, byAlice(pay), Set.empty), (byBob(orders), byBob(pay), aliceNow))
    }
  }

  @Test def applicationRoles(): Unit = withService { s =>
    val carol   = Email.wrap("carol@example.com")
    val consume = Set(BuiltinRole.TopicConsume.id)
    for {
      _        <- s.addApplicationOwnershipOnResources(realm, "shop", Map(inProd -> List(orders)))
      // Instance roles are recorded on pay even though prod owns only orders.
      _        <- s.addApplicationInstanceRoles(realm, "shop", "prod", pay, consume)
      roles    <- s.getApplicationInstanceRoles(realm, "prod", "shop")
      // Binding bob to consume on prod gives him read and describe on both orders, which prod
      // owns, and pay, which carries the instance role.
      _        <- s.setTeamApplicationRoles(realm, "shop", Left(Resource.User.make(bob)), Map(inProd -> consume))
      team     <- s.resolvePermissions(realm, bob, Set(orders, pay))
      // An empty map clears bob's team roles for shop.
      _        <- s.setTeamApplicationRoles(realm, "shop", Left(Resource.User.make(bob)), Map.empty)
      teamNone <- s.resolvePermissions(realm, bob, orders)
      _        <- s.removeApplicationInstanceRoles(realm, "shop", "prod", pay, consume)
      rolesNow <- s.getApplicationInstanceRoles(realm, "prod", "shop")
      // readers maps consume on orders and pay under prod for carol, yet only orders resolves;
      // pay, which prod never owned in this test, yields nothing.
      _        <- s.setApplicationGroup(realm, "readers", Map(prod -> Map(orders -> consume, pay -> consume)), Set(carol))
      group    <- s.resolvePermissions(realm, carol, Set(orders, pay))
      // Deleting the application group takes carol's read with it.
      _        <- s.deleteApplicationGroup(realm, "readers")
      gone     <- s.resolvePermissions(realm, carol, orders)
      // With the last application role on orders removed, shop reports no role bindings at all.
      _        <- s.removeApplicationRoles(realm, "shop", orders, consume)
      appRoles <- s.getApplicationsRoles(realm, "shop")
    } yield {
      assertEquals(consume, roles.rolesByResource(pay))
      val read = Set(KafkaTopicsRead, KafkaTopicsDescribe)
      assertEquals((read, read, Set.empty), (team(orders), team(pay), teamNone))
      assertEquals(Set(orders), rolesNow.rolesByResource.keySet)
      assertEquals((read, Set.empty), (group(orders), group(pay)))
      assertEquals((Set.empty, Map.empty), (gone, appRoles.rolesByResource))
    }
  }

  @Test def applicationTokensAndDeletes(): Unit = withService { s =>
    val tokenId = UUID.randomUUID()
    // An instance token for instance prod; its UUID string is the id that is tied to shop's prod
    // instance below.
    val token   = ApiCaller.Token.ApplicationInstanceToken(tokenId, OrganizationId.defaultOrg, ResourceName("prod"), "t", "hash", None, None, None, Instant.EPOCH)
    val dev     = GovernanceAppInstanceName("dev")
    for {
      _         <- s.addApplicationOwnershipOnResources(realm, "shop", Map(inProd -> List(orders), dev -> List(pay)))
      _         <- s.addApplicationInstanceToken(realm, "shop", "prod", tokenId.toString)
      // The token has prod's reach: full topic permissions on orders and none on pay, which
      // belongs to dev.
      withToken <- s.resolvePermissions(realm, token, Set(orders, pay))
      // Removing the token by its id revokes it, so it then resolves nothing.
      _         <- s.removeApplicationPublicToken(realm, tokenId.toString)
      revoked   <- s.resolvePermissions(realm, token, orders)
      // Deleting instance dev drops pay from shop's resources; deleting the env prod afterwards
      // drops orders as well.
      _         <- s.deleteApplicationInstance(realm, "shop", "dev")
      afterInst <- s.getApplicationResources[Resource.Topic](realm, "shop")
      _         <- s.deleteApplicationEnv(realm, "prod")
      afterEnv  <- s.getApplicationResources[Resource.Topic](realm, "shop")
      // Ownership is added again so that deleteApplication has something to remove; afterwards
      // neither the application nor its prod instance exists.
      _         <- s.addApplicationOwnershipOnResources(realm, "shop", Map(inProd -> List(orders)))
      _         <- s.deleteApplication(realm, "shop")
      afterApp  <- s.getApplicationResources[Resource.Topic](realm, "shop")
      appExists <- s.resourceExist(realm, Resource.GovernanceApplication("shop"))
      instance  <- s.resourceExist(realm, prod)
    } yield {
      assertEquals((TopicPermissionSet.permissions, Set.empty), (withToken(orders), withToken(pay)))
      assertEquals(Set.empty, revoked)
      assertEquals(Map(prod -> Set(orders)), afterInst)
      assertEquals((Map.empty, Map.empty, false, false), (afterEnv, afterApp, appExists, instance))
    }
  }
}
