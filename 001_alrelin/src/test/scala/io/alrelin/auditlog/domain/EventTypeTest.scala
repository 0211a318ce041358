/*
 * Checks that audit event types have distinct full names and convert to and from their V1 names,
 * including legacy V1 spellings that are rewritten to current types. It also checks that circe and
 * doobie read and write them. The doobie checks call Get and Put directly on JDBC interfaces built
 * by the proxy helper at the end, so no database is involved.
 */
package io.alrelin.auditlog.domain

import io.circe.Json
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.lang.reflect.{InvocationHandler, Proxy}
import java.sql.{PreparedStatement, ResultSet}

class EventTypeTest {
  import EventType.*

  /**
   * Wraps a raw string as an EventTypeV1, so legacy spellings that have no V1 constant can still
   * be passed to fromV1.
   */
  private def v1(name: String) = EventType.fromV1(EventTypeV1.wrap(name))

  @Test def fullNamesAndV1RoundTripWithLegacyRewrites(): Unit = {
    assertEquals("cdk.admin.cluster.Created", Admin.Cluster.Created.entryName)
    assertEquals("cdk.testing.cluster.Created", Testing.Cluster.Created.toString)
    // Lowercased names have as many distinct entries as there are values, so no two types differ
    // only by letter case; the case-insensitive readers tested below depend on this.
    assertEquals(EventType.values.size, EventType.values.map(_.entryName.toLowerCase).distinct.size)
    EventType.values.foreach(e => assertEquals(Some(e), EventType.fromV1(e.toV1)))
    assertEquals(Some(Admin.Group.Member.Added), EventType.fromV1(EventTypeV1.Group.Member.Added))

    assertEquals(Some(Devtools.Topic.Created), v1("cdk.devtools.topic.Created"))
    assertEquals(Some(Devtools.Registry.ChangedGlobalCompat), v1("cdk.devtools.subject.ChangedGlobalCompat"))
    assertEquals(Some(DataMasking.Policy.Upserted), v1("cdk.governance.DataMasking.policy.upserted"))
    assertEquals(Some(DataMasking.Policy.Deleted), v1("cdk.datamasking.policy.Removed"))
    // fromV1 matches case exactly, so a lowercase "created" gives None, while circe and doobie
    // accept any case.
    assertEquals(None, v1("cdk.admin.cluster.created"))
    assertEquals(None, v1("cdk.admin.cluster.Exploded"))
  }

  @Test def circeAndDoobieReadNamesInAnyCase(): Unit = {
    assertEquals(Json.fromString("cdk.console.consumergroup.Rebalanced"), (Devtools.ConsumerGroup.Rebalanced: EventType).asJson)
    assertEquals(Right(Admin.Group.Member.Added), Json.fromString("CDK.ADMIN.GROUP.MEMBER.ADDED").as[EventType])
    assertTrue(Json.fromString("cdk.admin.nothing.Happened").as[EventType].isLeft)

    // Holds the second argument of the last setString call, which is the value bound to the
    // parameter index.
    var written: Any = null
    // The handler returns null for every call, which suits setString because it returns void.
    val ps = proxy[PreparedStatement] { (_, m, args) => if (m.getName == "setString") written = args(1); null }
    EventType.doobieMeta.put.unsafeSetNonNullable(ps, 1, Admin.User.PlatformRole.Updated)
    assertEquals("cdk.admin.user.platform_role.updated", written)

    // The ResultSet answers getString with s and every other call, wasNull included, with false.
    def read(s: String) = EventType.doobieMeta.get.unsafeGetNonNullable(
      proxy[ResultSet]((_, m, _) => if (m.getName == "getString") s else java.lang.Boolean.FALSE),
      1
    )
    assertEquals(Admin.User.PlatformRole.Updated, read("cdk.admin.user.platform_role.updated"))
    assertEquals(Devtools.Subject.ChangedCompat, read("CDK.Console.Subject.ChangedCompat"))
    // An unknown name makes doobie throw InvalidValue rather than return an empty value.
    assertThrows(classOf[doobie.util.invariant.InvalidValue[?, ?]], () => read("cdk.console.subject.Nope"))
  }

  /**
   * Builds a JDK dynamic proxy for A from its ClassTag and routes every call to h, so A must be an
   * interface.
   */
  private def proxy[A](h: InvocationHandler)(using ct: reflect.ClassTag[A]): A =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(ct.runtimeClass), h).asInstanceOf[A]
}
