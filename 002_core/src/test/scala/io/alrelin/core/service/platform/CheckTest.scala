/*
 * Checks the `Check` builder against fixed grants: alice may consume `orders`, may delete `audit`,
 * and has nothing on `secret`. A check names the caller, the permissions asked for and the
 * resources, and then asks whether everything is granted. It can also list what is granted, or
 * fail with an error that lists what is missing for each resource. The last test covers the
 * service's filters, which keep list elements in order.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.repository.BuiltinRole
import io.alrelin.testing.ZioRun.run
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.ZIO
import zio.prelude.NonEmptySet

class CheckTest {
  private val org    = OrganizationId.defaultOrg
  private val alice  = Email.wrap("alice@example.com")
  /**
   * All three topics sit in cluster "c1", which the error messages below name.
   */
  private val orders = Resource.Topic("orders", Some("c1"))
  private val audit  = Resource.Topic("audit", Some("c1"))
  private val secret = Resource.Topic("secret", Some("c1"))

  /** alice may consume `orders` and delete `audit`; `secret` is out of reach. */
  private def withGrants[A](check: ZIO[PlatformPermissionService, Throwable, A]): A =
    // Each call builds a new in-memory service and adds the two grants before running `check`, so
    // no state carries over between checks.
    run((for {
      service <- ZIO.service[PlatformPermissionService]
      realm    = Realm.fromOrganizationId(org)
      _       <- service.addUserRoles(realm, alice, orders, Set(BuiltinRole.TopicConsume.id))
      _       <- service.addUserRoles(realm, alice, audit, Set(BuiltinRole.TopicDelete.id))
      result  <- check
    } yield result).provide(PlatformPermissionService.inMemory))

  @Test def checksAnswerPerResource(): Unit = {
    val reading = Check.that(org, alice).hasPermission(KafkaTopicsRead)
    assertTrue(withGrants(reading.onResource(orders).hasAllPermissions))
    // `audit` grants delete but not read, so asking for read on both resources fails.
    assertFalse(withGrants(reading.onResources(NonEmptySet(orders, audit)).hasAllPermissions))
    // The consume role on `orders` gives read but not delete, so asking for both fails.
    assertFalse(withGrants(Check.that(org, alice).hasPermissions(Set(KafkaTopicsRead, KafkaTopicsDelete)).onResource(orders).hasAllPermissions))
    // Only resources with at least one requested permission stay in the result; `audit` (delete
    // only) and `secret` (none) drop out.
    assertEquals(Set(orders), withGrants(reading.onResources(NonEmptySet(orders, audit, secret)).accessiblePermissions).keySet)
    // A passing check completes with unit rather than failing.
    assertEquals((), withGrants(reading.onResource(orders).hasAllPermissionsOrFail))
  }

  @Test def failedCheckListsWhatIsMissingPerResource(): Unit = {
    // `either` then `swap` turns the failure into the value the test inspects.
    val error = withGrants(
      Check.that(org, alice).hasPermissions(Set(KafkaTopicsRead, KafkaTopicsDelete)).onResources(NonEmptySet(orders, audit, secret)).hasAllPermissionsOrFail.either
    ).swap.toOption.get
    error match {
      case PermissionError.MissingPermission(missing) =>
        // Each resource lists only what it lacks: `orders` lacks delete, `audit` lacks read,
        // `secret` lacks both.
        assertEquals(Map(orders -> Set(KafkaTopicsDelete), audit -> Set(KafkaTopicsRead), secret -> Set(KafkaTopicsRead, KafkaTopicsDelete)), missing)
      case other => fail(s"unexpected $other")
    }
    val instance = PermissionError.MissingPermission(Map(Resource.GovernanceApplicationInstance("prod", "shop") -> Set(PlatformSettingsRead)))
    // An application instance is described as "application instance prod of application shop".
    assertTrue(instance.getMessage.endsWith("- platform.settings.read on application instance prod of application shop"), instance.getMessage)
    // The expected lines run in topic-name order, with several permission names on one line joined
    // in alphabetical order.
    assertTrue(
      error.getMessage.endsWith(
        """- kafka.topics.read on topic audit of cluster with ID c1
          |- kafka.topics.delete on topic orders of cluster with ID c1
          |- kafka.topics.delete, kafka.topics.read on topic secret of cluster with ID c1""".stripMargin
      ),
      error.getMessage
    )
  }

  @Test def filtersKeepTheElementsWithPermissionsInOrder(): Unit = {
    // The list has a duplicate and puts `secret` first, to show that order and repeats survive
    // filtering.
    val names = List("secret", "orders", "audit", "orders")
    def topicOf(name: String) = Resource.Topic(name, Some("c1"))
    // `topicOf` turns each name into the resource that gets checked.
    val withRead = withGrants(ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(org, alice, names, Set(KafkaTopicsRead))(topicOf)))
    val withAny  = withGrants(ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithAtLeastOnePermission(org, alice, names)(topicOf)))
    // Only `orders` grants read; both copies stay.
    assertEquals(List("orders", "orders"), withRead)
    // Any permission is enough, so `audit` stays too, in its place in the list; `secret` is
    // dropped.
    assertEquals(List("orders", "audit", "orders"), withAny)
  }
}
