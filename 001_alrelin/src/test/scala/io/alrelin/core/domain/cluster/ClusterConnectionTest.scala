/*
 * Tests the cluster domain models in three parts. First, a KafkaCluster is turned into broker
 * connection parameters. Second, the CLI forms of clusters and Kafka Connect entries convert to
 * and from metadata/spec pairs. Third, circe round trips cover the encrypted forms of clusters,
 * Connect, ksqlDB, schema registries, flavors and Amazon security. The cluster fixture is rebuilt
 * per call with only its properties text varying, and roundTrip asserts that encoding then
 * decoding returns an equal value.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.kafkaConnect.KafkaConnectForCli
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.crypto.types.EncryptedString
import io.alrelin.testing.ZioRun
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.refined.*
import io.circe.syntax.*
import io.circe.{Codec, Decoder, Encoder, JsonObject}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant
import java.util.UUID

class ClusterConnectionTest {
  private val labels: Map[LabelKey, String] = Map(UserDefinedLabelKey("team") -> "data")
  /**
   * unsafeFrom throws on an empty string, so every literal passed through nes must be non-empty.
   */
  private val nes                           = NonEmptyString.unsafeFrom
  /**
   * Needs an Encoder and a Decoder in scope; the encrypted cluster check passes one explicit codec
   * for both.
   */
  private def roundTrip[A: Encoder: Decoder](a: A): Unit = assertEquals(Right(a), a.asJson.as[A])

  /**
   * Registry with basic auth, shared through the cluster fixture; its username is checked later in
   * the CLI spec JSON.
   */
  private val registry = SchemaRegistry.ConfluentLike(
    SchemaRegistry.ConfluentLike.SchemaRegistryUrl.unsafeFrom("http://registry:8081"),
    ConfluentLikeSchemaRegistrySecurity.BasicAuth(nes("user"), "pass"),
    None,
    ignoreUntrustedCertificate = false
  )

  /**
   * Builds a complete KafkaCluster with random UUIDs and epoch timestamps; properties is the only
   * parameter because it is the only field the checks vary.
   */
  private def cluster(properties: Option[String]) = KafkaCluster(
    id = UUID.randomUUID(),
    organizationId = 1,
    name = ClusterName(nes("Production")),
    bootstrapServers = BootstrapServers("broker-1:9092"),
    properties = properties.map(KafkaClusterProperties(_)),
    color = Some(Color("#1a2b3c")),
    icon = None,
    schemaRegistry = Some(SchemaRegistryWithId(UUID.randomUUID(), registry)),
    kafkaConnects = Set.empty,
    amazonSecurity = Some(AmazonSecurity.FromRole(AmazonRoleArn(nes("arn:aws:iam::1:role/r")))),
    ignoreUntrustedCertificate = true,
    accessCert = Some(KafkaAccessCertPem("CERT")),
    accessKey = Some(KafkaAccessKeyPem("KEY")),
    createdAt = Instant.EPOCH,
    updatedAt = Instant.EPOCH,
    monitoring = SubConfiguration(Monitoring(JsonObject.empty)),
    clusterSlug = ClusterSlug("production"),
    isIndexingEnabled = false,
    kafkaFlavor = Some(KafkaFlavor.Confluent("key", "secret", "env-1", "lkc-1")),
    ksqlDBs = Set.empty,
    labels = labels
  )

  @Test
  def brokerConnectionParamsCarryCertificatesAndProperties(): Unit = {
    // The properties text mixes "=" and ":" separators, and both end up in the same map.
    val params = cluster(Some("security.protocol=SSL\nacks: all")).toBrokerConnectionParams(List(Certificate("CA-PEM")))
    assertEquals(BootstrapServers("broker-1:9092"), params.bootstrapServers)
    assertEquals(Some(Map("acks" -> "all", "security.protocol" -> "SSL")), params.properties.map(Properties.unwrap))
    // The CA certificates passed in appear as serverCa PEM strings.
    assertEquals(List("CA-PEM"), params.serverCa)
    // The access certificate, key and untrusted-certificate flag are copied from the cluster
    // unchanged.
    assertEquals((Some("CERT"), Some("KEY"), true), (params.accessCert, params.accessKey, params.ignoreUntrustedCertificate))
    assertTrue(params.amazonSecurity.exists(_.isInstanceOf[AmazonSecurity.FromRole]))
    // a bad unicode escape cannot be parsed: the properties are dropped
    assertEquals(None, cluster(Some("a=\\uZZZZ")).toBrokerConnectionParams(Nil).properties)
    // The answer comes from the KafkaFlavor.Confluent flavor, not from properties, which are None
    // here.
    assertTrue(cluster(None).isConfluentCloud)
  }

  @Test
  def cliFormsConvertToAndFromMetadataAndSpec(): Unit = {
    // fromKafka is effectful, so it runs through ZioRun.
    val cli = ZioRun.run(KafkaClusterForCli.fromKafka(cluster(Some("acks=all"))))
    // The CLI name is taken from the cluster slug "production", not from the display name
    // "Production".
    assertEquals(ResourceName("production"), cli.name)
    assertEquals(Map("acks" -> "all"), cli.properties)
    val (metadata, spec) = cli.toMetadataAndSpec
    // Converting to metadata and spec and then back yields an equal CLI form.
    assertEquals(cli, KafkaClusterForCli.fromMetadataAndSpec.tupled(cli.toMetadataAndSpec))
    // absent fields are left out of the spec's JSON
    assertEquals(None, spec.asJson.hcursor.downField("icon").focus)
    // The registry's basic-auth username is nested under schemaRegistry.security in the spec JSON.
    assertEquals(Some("user"), spec.asJson.hcursor.downField("schemaRegistry").downField("security").get[String]("username").toOption)
    assertEquals(Some("production"), metadata.asJson.hcursor.get[String]("name").toOption)

    // Connect fixture with a bearer token and a header string whose value contains "=".
    val connect = KafkaConnect(
      KafkaConnectSlug(nes("connect-1")),
      KafkaConnectUrl.unsafeFrom("http://connect:8083"),
      KafkaConnectName(nes("Connect 1")),
      KafkaConnectSecurity.KafkaConnectBearerToken(nes("token")),
      Some(KafkaConnectHeaders("auth=Zm9v=")),
      ignoreUntrustedCertificate = false,
      labels
    )
    val connectCli = KafkaConnectForCli.fromKafkaConnect(ClusterSlug("production"), connect)
    // The header string is split at its first "=" only, so the trailing "=" stays in the value.
    assertEquals(Some(Map("auth" -> "Zm9v=")), connectCli.headers)
    // Converting back to the domain form gives an equal KafkaConnect, including its header string.
    assertEquals(connect, connectCli.toKafkaConnect)
    assertEquals(connectCli, KafkaConnectForCli.fromMetadataAndSpec.tupled(connectCli.toMetadataAndSpec))
    // An ignoreUntrustedCertificate of false becomes an absent field in the spec.
    assertEquals(None, connectCli.toMetadataAndSpec._2.ignoreUntrustedCertificate)
    // no security is an absent field in the spec, and reads back as no security
    val open = connectCli.copy(security = KafkaConnectSecurity.KafkaConnectNoSecurity, headers = Some(Map.empty))
    val (openMetadata, openSpec) = open.toMetadataAndSpec
    assertEquals(None, openSpec.security)
    // In the domain form an empty header map becomes None.
    assertEquals(None, open.toKafkaConnect.headers)
    // Reading the pair back keeps the empty header map rather than turning it into None.
    assertEquals(open.copy(headers = Some(Map.empty)), KafkaConnectForCli.fromMetadataAndSpec(openMetadata, openSpec))
  }

  @Test
  def encryptedFormsWriteAndReadTheirJson(): Unit = {
    val security = EncryptedKafkaConnectSecurity.KafkaConnectBasicAuth(nes("user"), "c2VjcmV0")
    // The security JSON carries a "type" field that names the case.
    assertEquals(Some("KafkaConnectBasicAuth"), (security: EncryptedKafkaConnectSecurity).asJson.hcursor.get[String]("type").toOption)
    val connect = EncryptedKafkaConnect(
      KafkaConnectSlug(nes("connect-1")),
      KafkaConnectUrl.unsafeFrom("http://connect:8083"),
      KafkaConnectName(nes("Connect 1")),
      security,
      None,
      ignoreUntrustedCertificate = true,
      labels
    )
    val ksqlDB = EncryptedKsqlDB(
      KsqlDB.KsqlDBUrl.unsafeFrom("http://ksql:8088"),
      KsqlDB.KsqlDBSlug(nes("ksql-1")),
      KsqlDB.KsqlDBName(nes("ksql")),
      EncryptedKsqlDBSecurity.KsqlDBBearerToken(nes("token")),
      Some(KsqlDB.KsqlDBHeaders("a=b")),
      ignoreUntrustedCertificate = false
    )
    // ClusterId.from gives a name-based id, so the Connect and ksqlDB ids derived from it are
    // reproducible.
    val clusterId = ClusterId.from("lkc-1")
    // withId followed by withoutId restores the original value, so the id is the only field withId
    // adds.
    assertEquals(connect, connect.withId(KafkaConnectId.fromClusterId(clusterId, 0)).withoutId)
    assertEquals(ksqlDB, ksqlDB.withId(KsqlDB.KsqlDBId.fromClusterId(clusterId, 0)).withoutId)
    // KafkaConnectWithoutLabel has no labels; withLabels attaches the given map.
    val plain = KafkaConnectWithoutLabel(connect.slug, connect.url, connect.name, KafkaConnectSecurity.KafkaConnectNoSecurity, None, true)
    assertEquals(labels, plain.withLabels(labels).labels)

    // These givens are local to the method so that ConfiguredCodec.derived for
    // EncryptedKafkaCluster can find codecs for its nested id-carrying and name fields.
    given Configuration = Configuration.default
    given Codec[EncryptedKafkaConnectWithId] = ConfiguredCodec.derived
    given Codec[EncryptedKsqlDBWithId]       = ConfiguredCodec.derived
    given Codec[EncryptedSchemaRegistryWithId] = ConfiguredCodec.derived
    given Codec[KafkaConnectName]            = KafkaConnectName.codec
    // Encrypted cluster with nearly every optional field set, so that one round trip covers each
    // nested encrypted type.
    val encrypted = EncryptedKafkaCluster(
      clusterId,
      OrganizationId(1),
      ClusterName(nes("Production")),
      BootstrapServers("broker-1:9092"),
      Some(EncryptedKafkaCluster.EncryptedClusterProperties("ZW5j")),
      None,
      Some(Icon(nes("kafka"))),
      Some(EncryptedSchemaRegistryWithId(UUID.randomUUID(), EncryptedSchemaRegistry.Glue(None, AmazonRegion(nes("eu-west-1")), EncryptedAmazonSecurity.FromContext(None)))),
      Set(connect.withId(KafkaConnectId.fromClusterId(clusterId, 0))),
      ignoreUntrustedCertificate = false,
      Some(KafkaAccessCertPem("CERT")),
      Some(EncryptedKafkaCluster.EncryptedKafkaAccessKeyPem("ZW5jLWtleQ==")),
      Some(EncryptedAmazonSecurity.Credentials(AmazonAccessKeyId(nes("AKIA")), io.alrelin.core.domain.values.EncryptedAmazonSecretKey("ZW5j"))),
      Instant.EPOCH,
      Instant.EPOCH,
      SubConfiguration(Monitoring(JsonObject("enabled" -> true.asJson))),
      ClusterSlug("production"),
      isIndexingEnabled = true,
      Some(EncryptedKafkaFlavor.Aiven(EncryptedString("dG9rZW4="), "project", "service")),
      Set(ksqlDB.withId(KsqlDB.KsqlDBId.fromClusterId(clusterId, 0))),
      labels
    )
    val clusterCodec: Codec[EncryptedKafkaCluster] = ConfiguredCodec.derived
    roundTrip(encrypted)(using clusterCodec, clusterCodec)
    // the flavor is wrapped in an object named after its case, the registry carries a "type" field
    val flavor: EncryptedKafkaFlavor = EncryptedKafkaFlavor.Gateway("http://gw", "admin", EncryptedString("cHc="), "vc")
    // A flavor is encoded as a single-key object whose key is the case name.
    assertEquals(Set("Gateway"), flavor.asJson.asObject.get.keys.toSet)
    roundTrip(flavor)
    val registry: EncryptedSchemaRegistry = EncryptedSchemaRegistry.ConfluentLike(
      SchemaRegistry.ConfluentLike.SchemaRegistryUrl.unsafeFrom("https://registry"),
      EncryptedConfluentLikeSchemaRegistrySecurity.SSLAuth(nes("key"), nes("chain")),
      Some(EncryptedSchemaRegistry.ConfluentLike.EncryptedSchemaRegistryProperties("cHJvcHM=")),
      ignoreUntrustedCertificate = true
    )
    // Unlike flavors, a registry is a flat object with a "type" field naming its case.
    assertEquals(Some("ConfluentLike"), registry.asJson.hcursor.get[String]("type").toOption)
    roundTrip(registry)
    roundTrip[EncryptedAmazonSecurity](EncryptedAmazonSecurity.IAMAnywhere(AmazonTrustAnchorArn(nes("t")), AmazonProfileArn(nes("p")), AmazonRoleArn(nes("r")), AmazonCertificate(nes("c")), io.alrelin.core.domain.values.EncryptedAmazonPrivateKey("k")))
    roundTrip[EncryptedKsqlDBSecurity](EncryptedKsqlDBSecurity.KsqlDBNoSecurity)
    // Decoding rejects a bearer-token security whose token is an empty string.
    assertTrue(io.circe.parser.decode[EncryptedKafkaConnectSecurity]("""{"type":"KafkaConnectBearerToken","token":""}""").isLeft)
  }
}
