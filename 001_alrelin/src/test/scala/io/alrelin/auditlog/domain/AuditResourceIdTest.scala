/*
 * Checks how ResourceId.fromV1 turns legacy service, resource-type and id strings into typed ids,
 * and how resource types and services map to and from their legacy strings. It also checks that a
 * ResourceId round-trips through JSON with a "type" field that names its case.
 */
package io.alrelin.auditlog.domain

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.libs.primitives.prelude.types.UserId
import io.circe.Json
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.util.UUID

class AuditResourceIdTest {
  import ResourceId.*

  private val u1      = UUID.fromString("6f1c2a7e-0d4b-4a53-9d0e-2b8f7c1a9e01")
  private val u2      = UUID.fromString("0b7e9c55-3f1a-4c2d-8e6b-5a4d3c2b1a00")
  private val cluster = ClusterId(u1)

  @Test def fromV1GivesTheTypedIdForEachKindItHandles(): Unit = {
    // inputs written as ServiceV1 / ResourceTypeV1 write them, and with legacy names
    def fromV1(service: Service, resourceType: ResourceType, id: String) =
      // Builds the legacy strings from the current enums, so these cases follow whatever ServiceV1
      // and ResourceTypeV1 produce.
      ResourceId.fromV1(ServiceV1.fromService(service), ResourceTypeV1.fromResourceType(resourceType), id)

    // Legacy service names "admin_portal" and "portal" both resolve to admin ids.
    assertEquals(Some(Admin.Cluster(cluster)), ResourceId.fromV1("admin_portal", "cluster", u1.toString))
    // Group ids must be numeric: "7" gives Group(7).
    assertEquals(Some(Admin.Group(7)), ResourceId.fromV1("portal", "group", "7"))
    assertEquals(Some(Admin.User(UserId(3))), fromV1(Service.AdminPortal, ResourceType.User, "3"))
    assertEquals(Some(Admin.Token(u2)), fromV1(Service.AdminPortal, ResourceType.Token, u2.toString))
    assertEquals(Some(SelfServe.Application("orders")), ResourceId.fromV1("taas", "application", "orders"))
    // Composite ids are split on slashes with the cluster UUID first, so "<uuid>/orders" gives the
    // topic orders on that cluster.
    assertEquals(Some(Devtools.Topic(cluster, "orders")), ResourceId.fromV1("dev_tools", "topic", s"$u1/orders"))
    // Only the first slash splits off the cluster, so the subject name "a/b-value" stays whole.
    assertEquals(Some(Devtools.Subject(cluster, "a/b-value")), ResourceId.fromV1("console", "subject", s"$u1/a/b-value"))
    assertEquals(Some(Devtools.SchemaRegistry(cluster)), fromV1(Service.Devtools, ResourceType.SchemaRegistry, u1.toString))
    // A connector id has three parts: the cluster UUID, the Kafka Connect UUID and the connector
    // name.
    assertEquals(Some(Devtools.Connector(cluster, u2, "sink")), fromV1(Service.Devtools, ResourceType.Connector, s"$u1/$u2/sink"))
    assertEquals(Some(Devtools.ConsumerGroup(cluster, "g1")), fromV1(Service.Devtools, ResourceType.ConsumerGroup, s"$u1/g1"))
    assertEquals(Some(DataMasking.DataMaskingPolicy("pii")), fromV1(Service.DataMasking, ResourceType.DataMaskingPolicy, "pii"))

    // Each of these gives None: an unknown service, or a resource type the service does not
    // handle.
    assertEquals(None, ResourceId.fromV1("billing", "cluster", u1.toString))
    assertEquals(None, ResourceId.fromV1("admin_portal", "organization", "1"))
    assertEquals(None, ResourceId.fromV1("dev_tools", "cluster", u1.toString))
    // Also None: a non-numeric group id, a malformed UUID, and a connector id with no Kafka
    // Connect part.
    assertEquals(None, ResourceId.fromV1("admin_portal", "group", "admins"))
    assertEquals(None, ResourceId.fromV1("admin_portal", "cluster", "not-a-uuid"))
    assertEquals(None, ResourceId.fromV1("dev_tools", "connector", s"$u1/sink"))
  }

  @Test def resourceTypesServicesAndJsonCodec(): Unit = {
    assertEquals(ResourceType.ConsumerGroup, Devtools.ConsumerGroup(cluster, "g").resourceType)
    // The resource type can be derived from any ResourceId, including a testing id built from four
    // UUIDs.
    assertEquals(ResourceType.TestingEnvironmentVariable, ResourceType.fromResourceId(Testing.TestingEnvironmentVariable(u1, u1, u1, u2)))
    // Legacy type strings are lowercase, e.g. "consumergroup".
    assertEquals("consumergroup", ResourceTypeV1.fromResourceType(ResourceType.ConsumerGroup))
    assertEquals(ResourceTypeV1.Cluster, ResourceTypeV1.fromResourceType(ResourceType.Cluster))
    // Every type survives conversion to its legacy string and back; an unknown string such as
    // "broker" gives None.
    ResourceType.values.foreach(t => assertEquals(Some(t), ResourceType.fromResourceTypeV1(ResourceTypeV1.fromResourceType(t))))
    assertEquals(None, ResourceType.fromResourceTypeV1(ResourceTypeV1.wrap("broker")))

    assertEquals(ServiceV1.DevTools, ServiceV1.fromService(Service.Devtools))
    assertEquals("topicAsAService", ServiceV1.fromService(Service.TopicAsAService))
    Service.values.foreach(s => assertEquals(Some(s), Service.fromServiceV1(ServiceV1.fromService(s))))
    // Reading accepts other spellings as well, such as "topic_as_a_service" and a capitalized
    // "Portal"; "billing" gives None.
    assertEquals(Some(Service.TopicAsAService), Service.fromServiceV1(ServiceV1.wrap("topic_as_a_service")))
    assertEquals(Some(Service.AdminPortal), Service.fromServiceV1(ServiceV1.wrap("Portal")))
    assertEquals(None, Service.fromServiceV1(ServiceV1.wrap("billing")))

    val id: ResourceId = Devtools.Connector(cluster, u2, "sink")
    val json           = id.asJson
    // In JSON, the id's fields sit flat beside a "type" field that names the case.
    assertEquals(Json.obj("type" -> "Connector".asJson, "clusterId" -> u1.asJson, "kafkaConnectId" -> u2.asJson, "connectorName" -> "sink".asJson), json)
    assertEquals(Right(id), json.as[ResourceId])
    assertEquals(Right(Admin.User(UserId(3))), Json.obj("type" -> "User".asJson, "userId" -> 3.asJson).as[ResourceId])
    // An unknown type name makes decoding fail.
    assertTrue(Json.obj("type" -> "Broker".asJson).as[ResourceId].isLeft)
  }
}
