package io.alrelin.core.domain.selfserve

import doobie.util.{Get, Put}
import doobie.util.invariant.InvalidValue
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.dtos.{UpsertApplicationInstanceRequest, UpsertApplicationRequest}
import io.alrelin.audit.v3.syntax.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.circe.parser.{decode, parse}
import io.circe.syntax.*
import io.circe.{Decoder, Json}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.lang.reflect.Proxy
import java.sql.{PreparedStatement, ResultSet}
import scala.collection.immutable.SortedSet

object SelfServeResourcesTest {
  // Reads a column holding `value` through a doobie Get, as a query would
  def read[A](value: Any)(using get: Get[A]): A =
    get.unsafeGetNonNullable(proxy[ResultSet]((name, _) => if (name == "wasNull") false else value), 1)

  // The value a doobie Put hands to the JDBC statement
  def written[A](a: A)(using put: Put[A]): Any = {
    var out: Any = null
    put.unsafeSetNonNullable(proxy[PreparedStatement]((_, args) => { out = args(1); null }), 1, a)
    out
  }

  private def proxy[T](f: (String, Array[AnyRef]) => Any)(using ct: scala.reflect.ClassTag[T]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(ct.runtimeClass), (_, m, args) => f(m.getName, args).asInstanceOf[AnyRef]).asInstanceOf[T]
}

class SelfServeResourcesTest {
  import SelfServeResourcesTest.*

  private val app      = ResourceName("orders")
  private val instance = ResourceName("orders-prod")
  private val clusterId = ClusterId.from("prod")
  private val connect  = KafkaConnectSlug(NonEmptyString.unsafeFrom("connect"))

  @Test def applicationsToMetadataAndSpecAndRequests(): Unit = {
    val application = Application(app, "Orders", Some("All orders"), "team-orders")
    assertEquals(application, (Application.fromSpecAndMetadata _).tupled(application.toSpecAndMetadata))
    assertEquals(UpsertApplicationRequest(app, "Orders", Some("All orders"), 7), application.toRequest(7))
    assertEquals(
      parse("""{"metadata":{"name":"orders"},"spec":{"title":"Orders","description":"All orders","owner":"team-orders"}}"""),
      Right(application.asMetadataAndSpecJson)
    )

    val owned = SortedSet(
      ResourceWithOwnership(ResourceType.Topic, "orders.", ResourcePatternType.Prefixed, None, OwnershipMode.ALL),
      ResourceWithOwnership(ResourceType.Connector, "sink", ResourcePatternType.Literal, Some(connect), OwnershipMode.LIMITED)
    )
    val withSets = ApplicationInstance(instance, app, Some("sa"), ClusterSlug("prod"), Set(ResourceName("policy")), owned)
    val empty    = withSets.copy(topicPolicyRef = Set.empty, resources = SortedSet.empty, serviceAccount = None)
    for (i <- List(withSets, empty)) {
      assertEquals(i, (ApplicationInstance.fromSpecAndMetadata _).tupled(i.toSpecAndMetadata))
      assertEquals(i, i.toRequest(clusterId).toApplicationInstance(ClusterSlug("prod")))
      assertEquals(i.toRequest(clusterId), UpsertApplicationInstanceRequest.fromApplicationInstance(i, clusterId))
    }
    assertEquals(
      parse("""{"metadata":{"name":"orders-prod","application":"orders"},
        "spec":{"cluster":"prod","topicPolicyRef":null,"resources":null,"serviceAccount":null}}"""),
      Right(empty.asMetadataAndSpecJson)
    )
    assertEquals(
      parse("""{"type":"CONNECTOR","name":"sink","patternType":"LITERAL","connectCluster":"connect","ownershipMode":"LIMITED"}"""),
      Right(owned.head.asJson)
    )

    val permission = ApplicationInstancePermission(
      app, instance, ResourceName("read-orders"), Resource(ResourceType.Topic, "orders.", ResourcePatternType.Prefixed, None),
      ResourcePermission.Read, ResourceName("billing-prod")
    )
    assertEquals(permission, (ApplicationInstancePermission.fromSpecAndMetadata _).tupled(permission.toSpecAndMetadata))
    assertEquals(permission, permission.toRequest(clusterId, OrganizationId(1)).toApplicationInstancePermission)
    assertEquals(
      parse("""{"metadata":{"application":"orders","appInstance":"orders-prod","name":"read-orders"},
        "spec":{"resource":{"type":"TOPIC","name":"orders.","patternType":"PREFIXED","connectCluster":null},
        "permission":"READ","grantedTo":"billing-prod"}}"""),
      Right(permission.asMetadataAndSpecJson)
    )
  }

  @Test def enumCodecs(): Unit = {
    assertEquals("\"CONSUMER_GROUP\"", (ResourceType.ConsumerGroup: ResourceType).asJson.noSpaces)
    assertEquals(ResourceType.ConsumerGroup, read[ResourceType]("consumer_group"))
    assertEquals("CONSUMER_GROUP", written[ResourceType](ResourceType.ConsumerGroup))
    assertThrows(classOf[InvalidValue[?, ?]], () => read[ResourceType]("queue"))

    assertEquals(Right(ResourcePatternType.Prefixed), decode[ResourcePatternType]("\"PREFIXED\""))
    assertEquals(ResourcePatternType.Literal, read[ResourcePatternType]("literal"))
    assertEquals("PREFIXED", written[ResourcePatternType](ResourcePatternType.Prefixed))

    assertEquals(Right(ResourcePermission.Write), decode[ResourcePermission]("\"WRITE\""))
    assertEquals(ResourcePermission.Read, read[ResourcePermission]("read"))
    assertEquals("READ", written[ResourcePermission](ResourcePermission.Read))

    assertEquals(Right(PatternType.PREFIXED), decode[PatternType]("\"prefixed\""))
    assertEquals(Left("got regex expected one of [PREFIXED, LITERAL]"), Decoder[PatternType].decodeJson(Json.fromString("regex")).left.map(_.message))
    assertEquals(PatternType.LITERAL, read[PatternType]("literal"))
    assertEquals("LITERAL", written(PatternType.LITERAL))

    assertEquals(Right(SchemaFormat.AVRO), decode[SchemaFormat]("\"AVRO\""))
    assertEquals(Left("got avro expected one of [AVRO, JSON, PROTOBUF]"), Decoder[SchemaFormat].decodeJson(Json.fromString("avro")).left.map(_.message))
    assertEquals("\"FULL_TRANSITIVE\"", (SchemaCompatibility.FULL_TRANSITIVE: SchemaCompatibility).asJson.noSpaces)
    assertTrue(decode[SchemaCompatibility]("\"full\"").isLeft)
    assertEquals(Right(OwnershipMode.LIMITED), decode[OwnershipMode]("\"LIMITED\""))

    assertEquals(policy.ApplicationPolicyKind.TopicKind, read[policy.ApplicationPolicyKind]("topickind"))
  }
}
