/*
 * Holds one Kafka cluster's stored configuration: its connection settings, attached schema
 * registry, Connect and ksqlDB instances, security material and display metadata. Its methods
 * derive facts from these fields, namely whether Confluent placement properties are set and
 * whether the cluster is Confluent Cloud, and build the broker connection parameters.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.admin.domain.models
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, ClusterSlug, Color, Icon, KafkaAccessCertPem, KafkaAccessKeyPem, KafkaClusterProperties, KafkaServerCaPem, Properties}
import io.alrelin.devtools.api.common.model.BrokerConnectionParams

import java.time.Instant
import java.util.UUID

final case class KafkaCluster(
    id: UUID,
    organizationId: Int,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[KafkaClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistryWithId],
    kafkaConnects: Set[KafkaConnectWithId],
    amazonSecurity: Option[AmazonSecurity],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[KafkaAccessKeyPem],
    createdAt: Instant,
    updatedAt: Instant,
    monitoring: SubConfiguration[Monitoring],
    clusterSlug: ClusterSlug,
    isIndexingEnabled: Boolean,
    kafkaFlavor: Option[KafkaFlavor],
    ksqlDBs: Set[KsqlDBWithId],
    labels: Map[LabelKey, String]
) {
  /**
   * False when properties are absent; otherwise true if they contain either of the two Confluent
   * placement constraint keys.
   */
  def hasConfluentPlacementConstraint: Boolean =
    properties.exists(props =>
      props.contains("confluent.placement.constraints") || props.contains("confluent.log.placement.constraints")
    )

  /**
   * The caller supplies extra server CA certificates, which are converted to PEM and passed with
   * the cluster's own bootstrap servers, credentials and security settings.
   */
  def toBrokerConnectionParams(extraServerCa: List[models.Certificate]): BrokerConnectionParams = {
    BrokerConnectionParams(
      this.bootstrapServers,
      // properties that fail to parse are dropped
      this.properties.flatMap(prop => Properties.from(prop).toOption),
      this.ignoreUntrustedCertificate,
      extraServerCa.map(KafkaServerCaPem.fromCert),
      this.accessCert,
      this.accessKey,
      this.amazonSecurity
    )
  }

  /**
   * Either test suffices, so "pkc-1.confluent.cloud:9092" gives true even when no flavor is set.
   */
  def isConfluentCloud: Boolean =
    kafkaFlavor.exists {
      case _: KafkaFlavor.Confluent => true
      case _                        => false
    } ||
      bootstrapServers.value.contains("confluent.cloud")
}
