/*
 * Tests the self-serve resources: applications, instances, permissions, topics, subjects and
 * connectors. Each converts to a metadata/spec pair and back, to an upsert request where one
 * exists, and to a fixed JSON shape. Enum codecs are checked for circe and for doobie. The doobie
 * checks use the companion's read and written helpers, which call Get and Put on JDK proxies of
 * ResultSet and PreparedStatement.
 */
package io.alrelin.core.domain.selfserve

import doobie.util.{Get, Put}
import doobie.util.invariant.InvalidValue
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.dtos.{UpsertApplicationInstanceRequest, UpsertApplicationRequest}
import io.alrelin.audit.v3.syntax.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.catalog.{AlrelinLabel, LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.core.domain.values.ResourceName
import io.circe.parser.{decode, parse}
import io.circe.syntax.*
import io.circe.{Decoder, Json}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.lang.reflect.Proxy
import java.sql.{PreparedStatement, ResultSet}
import scala.collection.immutable.SortedSet
import zio.Duration

object SelfServeResourcesTest {
  // Reads a column holding `value` through a doobie Get, as a query would
  def read[A](value: Any)(using get: Get[A]): A =
    // wasNull answers false and every other call answers value, so whichever getter the Get calls
    // sees value at column 1.
    get.unsafeGetNonNullable(proxy[ResultSet]((name, _) => if (name == "wasNull") false else value), 1)

  // The value a doobie Put hands to the JDBC statement
  def written[A](a: A)(using put: Put[A]): Any = {
    var out: Any = null
    // Records args(1) of each call made on the statement; if a Put made several calls, out would
    // hold the last one's value.
    put.unsafeSetNonNullable(proxy[PreparedStatement]((_, args) => { out = args(1); null }), 1, a)
    out
  }

  /**
   * Turns a function of method name and arguments into an InvocationHandler; the JDK passes null
   * args for calls that take no arguments.
   */
  private def proxy[T](f: (String, Array[AnyRef]) => Any)(using ct: scala.reflect.ClassTag[T]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(ct.runtimeClass), (_, m, args) => f(m.getName, args).asInstanceOf[AnyRef]).asInstanceOf[T]
}

class SelfServeResourcesTest {
  import SelfServeResourcesTest.*

  private val app      = ResourceName("orders")
  private val instance = ResourceName("orders-prod")
  /**
   * A name-based cluster id used by all the request conversions below.
   */
  private val clusterId = ClusterId.from("prod")
  private val connect  = KafkaConnectSlug(NonEmptyString.unsafeFrom("connect"))

  @Test def applicationsToMetadataAndSpecAndRequests(): Unit = {
    val application = Application(app, "Orders", Some("All orders"), "team-orders")
    // fromSpecAndMetadata takes two arguments, so it is eta-expanded and tupled to accept the pair
    // directly.
    assertEquals(application, (Application.fromSpecAndMetadata _).tupled(application.toSpecAndMetadata))
    // The Int passed to toRequest becomes the request's last field.
    assertEquals(UpsertApplicationRequest(app, "Orders", Some("All orders"), 7), application.toRequest(7))
    assertEquals(
      parse("""{"metadata":{"name":"orders"},"spec":{"title":"Orders","description":"All orders","owner":"team-orders"}}"""),
      Right(application.asMetadataAndSpecJson)
    )

    // The SortedSet orders the Connector entry first, as the JSON check of owned.head shows.
    val owned = SortedSet(
      ResourceWithOwnership(ResourceType.Topic, "orders.", ResourcePatternType.Prefixed, None, OwnershipMode.ALL),
      ResourceWithOwnership(ResourceType.Connector, "sink", ResourcePatternType.Literal, Some(connect), OwnershipMode.LIMITED)
    )
    val withSets = ApplicationInstance(instance, app, Some("sa"), ClusterSlug("prod"), Set(ResourceName("policy")), owned)
    // Clears the sets and the service account, so the round trips also cover empty values.
    val empty    = withSets.copy(topicPolicyRef = Set.empty, resources = SortedSet.empty, serviceAccount = None)
    for (i <- List(withSets, empty)) {
      assertEquals(i, (ApplicationInstance.fromSpecAndMetadata _).tupled(i.toSpecAndMetadata))
      // The request carries the cluster id rather than the slug, so the slug must be supplied
      // again to rebuild the instance.
      assertEquals(i, i.toRequest(clusterId).toApplicationInstance(ClusterSlug("prod")))
      assertEquals(i.toRequest(clusterId), UpsertApplicationInstanceRequest.fromApplicationInstance(i, clusterId))
    }
    // Empty sets and a missing service account are written as JSON null, not omitted and not as
    // [].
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
    // A resource with no connect cluster writes connectCluster as null.
    assertEquals(
      parse("""{"metadata":{"application":"orders","appInstance":"orders-prod","name":"read-orders"},
        "spec":{"resource":{"type":"TOPIC","name":"orders.","patternType":"PREFIXED","connectCluster":null},
        "permission":"READ","grantedTo":"billing-prod"}}"""),
      Right(permission.asMetadataAndSpecJson)
    )
  }

  @Test def topicsSubjectsAndConnectorsToMetadataAndSpec(): Unit = {
    val labels: Map[LabelKey, String] = Map(UserDefinedLabelKey("team") -> "a")
    val topic = Topic(TopicName("orders"), ClusterSlug("prod"), labels, PartitionsCount(3), ReplicationFactor(2), Map(TopicConfigKey("retention.ms") -> TopicConfigValue("60000")))
    // Round trips run both with labels and configs and with both empty.
    for (t <- List(topic, topic.copy(labels = Map.empty, configs = Map.empty)))
      assertEquals(t, (Topic.fromSpecAndMetadata _).tupled(t.toMetadataAndSpec))
    assertEquals(
      parse("""{"metadata":{"name":"orders","cluster":"prod","labels":{"team":"a"}},
        "spec":{"partitions":3,"replicationFactor":2,"configs":{"retention.ms":"60000"}}}"""),
      Right(topic.toSpecAndMetadataJson)
    )
    // Both JSON methods produce the same document for a topic.
    assertEquals(topic.toSpecAndMetadataJson, topic.asMetadataAndSpecJson)
    val indexed = IndexedTopic(ClusterSlug("prod"), TopicName("orders"), 3600)
    // The IndexedTopic, including its 3600, survives the metadata/spec round trip.
    assertEquals(indexed, (IndexedTopic.fromMetadataAndSpec _).tupled(indexed.toMetadataAndSpec))

    val subject = Subject(SubjectName("orders-value"), ClusterSlug("prod"), labels, SchemaFormat.AVRO, Some(SchemaCompatibility.BACKWARD), "{}", Some(4), Some(2),
      List(SchemaReference("Customer", "customer-value", 1)))
    // id and version are not read back
    assertEquals(subject.copy(id = None, version = None), (Subject.fromSpecAndMetadata _).tupled(subject.toMetadataAndSpec))
    // With labels and references empty and no id or version, the subject round-trips exactly.
    val bareSubject = subject.copy(labels = Map.empty, id = None, version = None, references = Nil)
    assertEquals(bareSubject, (Subject.fromSpecAndMetadata _).tupled(bareSubject.toMetadataAndSpec))
    assertEquals(
      parse("""{"metadata":{"name":"orders-value","cluster":"prod","labels":{"team":"a"}},"spec":{"format":"AVRO","compatibility":"BACKWARD",
        "schema":"{}","id":4,"version":2,"references":[{"name":"Customer","subject":"customer-value","version":1}]}}"""),
      Right(subject.asMetadataAndSpecJson)
    )

    val restart: Map[LabelKey, String] = Map(AlrelinLabel.AutoRestartEnabled.label -> "true", AlrelinLabel.AutoRestartFrequency.label -> "30")
    // Labels combine the two auto-restart built-in labels with the user label.
    val connector = Connector(ConnectorName.unsafe("sink"), ClusterSlug("prod"), connect, restart ++ labels, Map("tasks.max" -> "1"))
    for (c <- List(connector, connector.copy(labels = Map.empty)))
      // fromSpecAndMetadata takes the spec first and the metadata second, the reverse of
      // toMetadataAndSpec's pair.
      assertEquals(c, Connector.fromSpecAndMetadata(c.toMetadataAndSpec._2, c.toMetadataAndSpec._1))
    // An empty label map is written as null.
    assertEquals(
      parse("""{"metadata":{"name":"sink","cluster":"prod","connectCluster":"connect","labels":null},"spec":{"config":{"tasks.max":"1"}}}"""),
      Right(connector.copy(labels = Map.empty).asMetadataAndSpecJson)
    )
    // userDefinedLabels drops the built-in labels and leaves only team.
    assertEquals(Map(UserDefinedLabelKey("team") -> "a"), connector.userDefinedLabels)
    assertTrue(connector.autoRestartEnabled)
    // The frequency label is read as seconds, so "30" gives 30 seconds.
    assertEquals(Duration.fromSeconds(30), connector.autoRestartDuration)
    val unset = connector.copy(labels = labels)
    assertFalse(unset.autoRestartEnabled)
    // With no auto-restart labels, auto-restart is off and the duration defaults to 600 seconds.
    assertEquals(Duration.fromSeconds(600), unset.autoRestartDuration)
    // Only the text "true" enables auto-restart; "yes" leaves it off.
    assertFalse(connector.copy(labels = Map(AlrelinLabel.AutoRestartEnabled.label -> "yes")).autoRestartEnabled)
    // A non-numeric frequency is not caught when the copy is built; reading autoRestartDuration
    // throws NumberFormatException.
    assertThrows(classOf[NumberFormatException], () => connector.copy(labels = Map(AlrelinLabel.AutoRestartFrequency.label -> "soon")).autoRestartDuration)
  }

  @Test def enumCodecs(): Unit = {
    // ResourceType is encoded in upper snake case.
    assertEquals("\"CONSUMER_GROUP\"", (ResourceType.ConsumerGroup: ResourceType).asJson.noSpaces)
    // The doobie Get accepts lowercase text, while the Put writes upper case.
    assertEquals(ResourceType.ConsumerGroup, read[ResourceType]("consumer_group"))
    assertEquals("CONSUMER_GROUP", written[ResourceType](ResourceType.ConsumerGroup))
    // An unknown value makes the Get throw InvalidValue.
    assertThrows(classOf[InvalidValue[?, ?]], () => read[ResourceType]("queue"))

    assertEquals(Right(ResourcePatternType.Prefixed), decode[ResourcePatternType]("\"PREFIXED\""))
    assertEquals(ResourcePatternType.Literal, read[ResourcePatternType]("literal"))
    assertEquals("PREFIXED", written[ResourcePatternType](ResourcePatternType.Prefixed))

    assertEquals(Right(ResourcePermission.Write), decode[ResourcePermission]("\"WRITE\""))
    assertEquals(ResourcePermission.Read, read[ResourcePermission]("read"))
    assertEquals("READ", written[ResourcePermission](ResourcePermission.Read))

    // PatternType's JSON decoder accepts lowercase, and its error message lists the allowed names.
    assertEquals(Right(PatternType.PREFIXED), decode[PatternType]("\"prefixed\""))
    assertEquals(Left("got regex expected one of [PREFIXED, LITERAL]"), Decoder[PatternType].decodeJson(Json.fromString("regex")).left.map(_.message))
    assertEquals(PatternType.LITERAL, read[PatternType]("literal"))
    assertEquals("LITERAL", written(PatternType.LITERAL))

    assertEquals(Right(SchemaFormat.AVRO), decode[SchemaFormat]("\"AVRO\""))
    // SchemaFormat's decoder matches case exactly, unlike PatternType, so "avro" is rejected.
    assertEquals(Left("got avro expected one of [AVRO, JSON, PROTOBUF]"), Decoder[SchemaFormat].decodeJson(Json.fromString("avro")).left.map(_.message))
    assertEquals("\"FULL_TRANSITIVE\"", (SchemaCompatibility.FULL_TRANSITIVE: SchemaCompatibility).asJson.noSpaces)
    assertTrue(decode[SchemaCompatibility]("\"full\"").isLeft)
    assertEquals(Right(OwnershipMode.LIMITED), decode[OwnershipMode]("\"LIMITED\""))

    // ApplicationPolicyKind's Get also accepts all-lowercase text.
    assertEquals(policy.ApplicationPolicyKind.TopicKind, read[policy.ApplicationPolicyKind]("topickind"))
  }
}
