/*
 * Models a Kafka Connect connector and converts it to and from a separate metadata and config
 * pair, which are JSON-encodable via derived encoders. Labels also drive the auto-restart
 * settings.
 */
package io.alrelin.core.domain.selfserve

import io.alrelin.audit.v3.*
import io.alrelin.core.domain.catalog.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import zio.Duration
import io.alrelin.common.circe.nonEmptyStringCodec
import io.circe.Encoder

case class Connector(
    name: ConnectorName,
    cluster: ClusterSlug,
    /**
      * Kafka connect cluster
      */
    connectCluster: KafkaConnectSlug,
    labels: Map[LabelKey, String],
    config: Map[String, String]
) {

  def userDefinedLabels: Map[UserDefinedLabelKey, String] =
    LabelKey.userLabels(labels)

  /**
   * Empty labels become None in the metadata, and fromSpecAndMetadata maps None back to an empty
   * map, so a round trip keeps the labels unchanged.
   */
  def toMetadataAndSpec: (ConnectorMetadata, ConnectorSpec) = {
    val metadata =
      ConnectorMetadata(name, cluster, connectCluster, Option.when(labels.nonEmpty)(labels))
    metadata -> ConnectorSpec(config)
  }

  /**
   * A missing label or a value that is not a boolean, such as "yes", yields false.
   */
  def autoRestartEnabled: Boolean =
    labels
      .get(AlrelinLabel.AutoRestartEnabled.label)
      .exists(_.toBooleanOption.getOrElse(false))

  /**
   * The label value is read as whole seconds, so "30" gives 30 s and an absent label gives 600 s.
   * A non-numeric value makes toLong throw NumberFormatException.
   */
  def autoRestartDuration: Duration =
    labels
      .get(AlrelinLabel.AutoRestartFrequency.label)
      .map(s => Duration.fromSeconds(s.toLong))
      .getOrElse(Duration.fromSeconds(600))
}

object Connector {

  given ToMetadataAndSpec[Connector] = ToMetadataAndSpec.instance(_.toMetadataAndSpec)

  given AuditLogResourceResolver[Connector] =
    AuditLogResourceResolver.instance(AuditLogResourceType.Connector)

  def fromSpecAndMetadata(
      spec: ConnectorSpec,
      metadata: ConnectorMetadata
  ): Connector = Connector(
    name = metadata.name,
    cluster = metadata.cluster,
    connectCluster = metadata.connectCluster,
    labels = metadata.labels.getOrElse(Map.empty),
    config = spec.config
  )
}

final case class ConnectorMetadata(
    name: ConnectorName,
    cluster: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    labels: Option[Map[LabelKey, String]]
) derives Encoder

final case class ConnectorSpec(config: Map[String, String]) derives Encoder
