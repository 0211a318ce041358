package io.alrelin.example

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import zio.*

/**
 * The permission engine at work: a cluster, a group of two users with a role on one topic, one user
 * with a role on the whole cluster, then each user's resolved permissions and a failed check.
 */
object PermissionExample extends ZIOAppDefault {
  private val organization = OrganizationId.defaultOrg
  private val realm        = Realm.fromOrganizationId(organization)
  private val alice        = Email.wrap("alice@example.com")
  private val bob          = Email.wrap("bob@example.com")
  private val clusterId    = ClusterId.from("production")
  private val cluster      = Resource.Cluster(clusterId.toString)
  private val orders       = Resource.Topic("orders", Some(clusterId.toString))
  private val payments     = Resource.Topic("payments", Some(clusterId.toString))

  private def show(permissions: Set[PlatformPermission]): String =
    if (permissions.isEmpty) "(none)" else permissions.map(_.entryName).toList.sorted.mkString(", ")

  val program: ZIO[PlatformPermissionService, Throwable, Unit] = for {
    service <- ZIO.service[PlatformPermissionService]
    _       <- service.createCluster(realm, clusterId, Set.empty)
    _       <- service.addGroupMembers(realm, "data-team", List(alice, bob))
    _       <- service.addGroupRoles(realm, "data-team", orders, Set(BuiltinRole.TopicConsume.id))
    _       <- service.addUserRoles(realm, alice, cluster, Set(BuiltinRole.ClusterViewBroker.id))
    _ <- ZIO.foreachDiscard(List(alice, bob)) { user =>
           val report: Task[Unit] = for {
             topics  <- service.resolvePermissions(realm, user, Set(orders, payments))
             onClust <- service.resolvePermissions(realm, user, cluster)
             _       <- Console.printLine(s"$user")
             _       <- ZIO.foreachDiscard(topics.toList.sortBy(_._1.nameOrPattern)) { case (topic, permissions) =>
                          Console.printLine(s"  topic ${topic.nameOrPattern}: ${show(permissions)}")
                        }
             _       <- Console.printLine(s"  cluster: ${show(onClust)}")
           } yield ()
           report
         }
    outcome <- Check
                 .that(organization, bob)
                 .hasPermission(PlatformPermission.KafkaTopicsDelete)
                 .onResource(orders)
                 .hasAllPermissionsOrFail
                 .either
    _ <- Console.printLine(outcome.fold(error => s"Check failed: ${error.getMessage}", _ => "Check passed"))
  } yield ()

  override def run: ZIO[Any, Throwable, Unit] = program.provide(PlatformPermissionService.inMemory)
}
