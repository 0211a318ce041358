/*
 * Checks that AuditEventCatalog.build files event types under a product namespace and a resource
 * type, and gives each resource type its set of id fields. It also checks that the catalog's JSON
 * codec round-trips it and rejects unknown namespaces.
 */
package io.alrelin.auditlog.domain

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AuditEventCatalogTest {

  @Test def groupsEveryEventByNamespaceAndResourceTypeAndRoundTripsAsJson(): Unit = {
    val catalog = AuditEventCatalog.build
    // The count of entries across all namespaces and resource types must equal the number of event
    // types.
    assertEquals(EventType.values.size, catalog.values.flatMap(_.values).map(_.size).sum)

    val admin = catalog(EventTypeProductNamespace.Admin)
    assertEquals(List("token.Created", "token.Deleted"), admin(ResourceType.Token).map(_.name))
    assertEquals(ResourceIdSchema("Token", Set("tokenId")), admin(ResourceType.Token).head.resourceIdSchema)
    assertFalse(admin(ResourceType.Group).exists(_.name.startsWith("token")))
    assertEquals(
      ResourceIdSchema("Connector", Set("clusterId", "kafkaConnectId", "connectorName")),
      catalog(EventTypeProductNamespace.Console)(ResourceType.Connector).head.resourceIdSchema
    )
    // "application.Created" is filed under both the admin (self-serve) and the taas namespace
    assertTrue(admin(ResourceType.Application).exists(_.name == "application.Created"))
    assertTrue(catalog(EventTypeProductNamespace.TopicAsAService)(ResourceType.Application).exists(_.name == "application.Created"))

    val json = AuditEventCatalog.codec(catalog)
    // In JSON, namespaces are keyed by names such as "cdk.console" and resource types by lower
    // camel case such as "consumerGroup".
    assertTrue(json.hcursor.downField("cdk.console").downField("consumerGroup").succeeded)
    assertEquals(Right(catalog), AuditEventCatalog.codec.decodeJson(json))
    val unknownNamespace = io.circe.parser.parse("""{"cdk.unknown": {}}""").flatMap(AuditEventCatalog.codec.decodeJson)
    // The decode result is passed as the failure message, so an unexpected success shows what was
    // decoded.
    assertTrue(unknownNamespace.isLeft, unknownNamespace.toString)
  }
}
