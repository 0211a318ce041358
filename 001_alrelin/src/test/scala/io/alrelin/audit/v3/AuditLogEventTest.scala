/*
 * Checks that AuditLogEvent.createEvent records the caller and whether the call was permitted. It
 * also checks the resource type, the path string, and the prior, request and result states
 * rendered as metadata and spec objects. This is tested for a user, an application instance token
 * and an admin token. It then checks event-type keys and the JSON round trips of the audit enums.
 */
package io.alrelin.audit.v3

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.testing.ZioRun
import io.circe.{Decoder, Encoder, Json}
import io.circe.parser.parse
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import java.util.UUID

class AuditLogEventTest {
  final case class Topic(name: String, partitions: Int)
  /**
   * The given splits a Topic into a metadata map and a spec map; createEvent renders them as
   * {"metadata":{...},"spec":{...}}.
   */
  given ToMetadataAndSpec[Topic] = ToMetadataAndSpec.instance(t => (Map("name" -> t.name), Map("partitions" -> t.partitions)))

  /**
   * The expected state JSON for a topic named orders with the given partition count.
   */
  private def metadataAndSpec(partitions: Int) = parse(s"""{"metadata":{"name":"orders"},"spec":{"partitions":$partitions}}""").toOption.get

  @Test def createsEventsForUsersAndTokens(): Unit = {
    val user  = ApiCaller.User(Email("alice@example.com"), ip = Some("10.0.0.1"))
    val event = ZioRun.run(
      AuditLogEvent.createEvent(
        user,
        "sink",
        AuditLogEventType.ConnectorCreate,
        cluster = Some("prod"),
        parent = Some("c1"),
        priorState = Some(Topic("orders", 1)),
        request = Some(Topic("orders", 3))
      )
    )
    // For a user, the second and third caller fields both hold the email.
    assertEquals(LoggedCaller(CallerType.User, "alice@example.com", "alice@example.com"), event.apiCaller)
    assertEquals(Some("10.0.0.1"), event.sourceIp)
    assertTrue(event.permitted && event.authenticated)
    assertEquals(AuditLogResourceType.Connector, event.resourceType)
    // The path nests the connector under its parent and its cluster: cluster prod, parent c1, name
    // sink.
    assertEquals("//kafka/kafkacluster/prod/kafkaconnect/c1/connector/sink", event.crn)
    assertEquals(Some(metadataAndSpec(1)), event.priorState)
    assertEquals(metadataAndSpec(3), event.request)
    // When a request is passed, the result state equals the request, not the prior state.
    assertEquals(Some(metadataAndSpec(3)), event.resultState)
    assertEquals(Right(event), event.asJson.as[AuditLogEvent])

    val appToken = ApiCaller.Token.ApplicationInstanceToken(
      UUID.randomUUID(), OrganizationId(1), ResourceName("orders-app"), "ci", "hash", None, None, Some(Email("bob@example.com")), Instant.EPOCH
    )
    val byApp = ZioRun.run(AuditLogEvent.createEvent[Topic](appToken, "orders", AuditLogEventType.TopicCreate, permitted = false))
    // The second caller field holds the token's email and the third holds its name, "ci".
    assertEquals(LoggedCaller(CallerType.ApplicationInstanceToken, "bob@example.com", "ci"), byApp.apiCaller)
    // With no cluster and no parent, the path holds only the namespace, the type and the name.
    assertEquals("//kafka/topic/orders", byApp.crn)
    assertFalse(byApp.permitted)
    // When no request or states are passed, request is JSON null and both states are None.
    assertEquals((Json.Null, None, None), (byApp.request, byApp.priorState, byApp.resultState))

    val adminToken = ApiCaller.Token.AdminToken(UUID.randomUUID(), OrganizationId(1), "ops", "hash", None, None, None, Instant.EPOCH)
    val byAdmin    = ZioRun.run(AuditLogEvent.createEvent(adminToken, "team", AuditLogEventType.GroupUpdate, request = Some(Topic("orders", 3))))
    // Here both caller fields hold the token name "ops".
    assertEquals(LoggedCaller(CallerType.AdminToken, "ops", "ops"), byAdmin.apiCaller)
    // Group events sit under the iam path, not under kafka.
    assertEquals("//iam/group/team", byAdmin.crn)
  }

  private def roundTrips[A: Encoder: Decoder](values: Iterable[A]): Unit =
    values.foreach(v => assertEquals(Right(v), v.asJson.as[A]))

  @Test def eventTypeKeysAndEnumCodecs(): Unit = {
    assertEquals("Kafka.Topic.Create", AuditLogEventType.TopicCreate.key)
    assertEquals(Json.fromString("SelfService.ApplicationInstance.Delete"), AuditLogEventType.ApplicationInstanceDelete.asJson)
    // Every event type's namespace must match the namespace of its resource type.
    AuditLogEventType.values.foreach(e => assertEquals(e.resourceType.namespace, e.namespace))
    roundTrips(AuditLogEventType.values)
    // Decoding an unknown key fails with a message that names the key.
    assertEquals(Left("Unknown AuditLogEventType: Kafka.Topic.Explode"), Json.fromString("Kafka.Topic.Explode").as[AuditLogEventType].left.map(_.message))

    assertEquals(Json.fromString("ApplicationInstanceToken"), (CallerType.ApplicationInstanceToken: CallerType).asJson)
    roundTrips(CallerType.values)
    roundTrips(AuditLogNamespace.values)
    roundTrips(AuditLogActionType.values)
    roundTrips(AuditLogResourceType.values)
    assertTrue(Json.fromString("Robot").as[CallerType].isLeft)
  }
}
