/*
 * Shapes a Kafka cluster into metadata and a spec for JSON output. The metadata holds the resource
 * name and optional labels. The spec holds the display name, bootstrap servers, optional
 * properties, color, icon, schema registry, certificate leniency and provider flavor. Both
 * encoders leave out null fields.
 */
package io.alrelin.core.domain.selfserve.kafkacluster

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, Color, Icon}
import io.alrelin.core.domain.values.ResourceName

final case class KafkaClusterMetadata(name: ResourceName, labels: Option[Map[LabelKey, String]])

object KafkaClusterMetadata {
  // Absent fields are left out of the JSON rather than written as null.
  given Encoder.AsObject[KafkaClusterMetadata] =
    ConfiguredEncoder.derived[KafkaClusterMetadata](using Configuration.default).mapJsonObject(_.filter(!_._2.isNull))
}

final case class KafkaClusterSpec(
    displayName: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[Map[String, String]],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistry],
    ignoreUntrustedCertificate: Option[Boolean],
    kafkaFlavor: Option[KafkaFlavor]
)

object KafkaClusterSpec {
  /**
   * Only top-level nulls are dropped. A present schemaRegistry goes through its own codec, so a
   * ConfluentLike registry with no properties still writes "properties":null inside it.
   */
  given Encoder.AsObject[KafkaClusterSpec] =
    ConfiguredEncoder.derived[KafkaClusterSpec](using Configuration.default).mapJsonObject(_.filter(!_._2.isNull))
}
