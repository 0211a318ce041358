/*
 * Models a Kafka cluster record whose sensitive settings are held in encrypted form: properties,
 * access key, schema registry, connects, Amazon security, flavor and ksqlDB entries. The access
 * certificate, name and servers stay plain. The companion defines two String subtypes that mark
 * encrypted values at compile time.
 */
package io.alrelin.core.domain.cluster
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster.{EncryptedClusterProperties, EncryptedKafkaAccessKeyPem}
import io.alrelin.core.domain.clusters.values._
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.extensions._
import zio.prelude.Subtype

import java.time.Instant

/**
 * kafkaConnects and ksqlDBs are Sets, so duplicate entries collapse into one.
 */
final case class EncryptedKafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[EncryptedClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[EncryptedSchemaRegistryWithId],
    kafkaConnects: Set[EncryptedKafkaConnectWithId],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[EncryptedKafkaAccessKeyPem],
    amazonSecurity: Option[EncryptedAmazonSecurity],
    createdAt: Instant,
    updatedAt: Instant,
    monitoring: SubConfiguration[Monitoring],
    clusterSlug: ClusterSlug,
    isIndexingEnabled: Boolean,
    kafkaFlavor: Option[EncryptedKafkaFlavor],
    ksqlDBs: Set[EncryptedKsqlDBWithId],
    labels: Map[LabelKey, String],
)

object EncryptedKafkaCluster {
  /**
   * As a zio-prelude Subtype, a value can be read as a String, but a plain String must pass
   * through this companion to become one.
   */
  object EncryptedClusterProperties extends Subtype[String] with ExtendedSub[String]
  type EncryptedClusterProperties = EncryptedClusterProperties.Type

  /**
   * The same pattern applies to the private key PEM, while accessCert keeps the unencrypted
   * KafkaAccessCertPem type.
   */
  object EncryptedKafkaAccessKeyPem extends Subtype[String] with ExtendedSub[String]
  type EncryptedKafkaAccessKeyPem = EncryptedKafkaAccessKeyPem.Type
}
