/*
 * Converts a Kafka cluster between the domain `KafkaCluster`, a flat record used by the CLI, and a
 * metadata/spec pair, and registers the record for audit logging. The flat record stores empty
 * maps and `false`, while the pair stores `None` for them; `toMetadataAndSpec` and
 * `fromMetadataAndSpec` translate between the two forms.
 */
package io.alrelin.core.domain.selfserve.kafkacluster

import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{KafkaCluster, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.values.ResourceName
import zio.{UIO, ZIO}

case class KafkaClusterForCli(
    name: ResourceName,
    displayName: ClusterName,
    labels: Map[LabelKey, String],
    bootstrapServers: BootstrapServers,
    properties: Map[String, String],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistry],
    ignoreUntrustedCertificate: Boolean,
    kafkaFlavor: Option[KafkaFlavor]
) {
  /**
   * Empty `labels` or `properties` and a `false` flag become `None`, so absent and default values
   * are left out of the pair. A `true` flag becomes `Some(true)`.
   */
  def toMetadataAndSpec: (KafkaClusterMetadata, KafkaClusterSpec) = {
    val metadata = KafkaClusterMetadata(name, Option.when(labels.nonEmpty)(labels))
    (
      metadata,
      KafkaClusterSpec(
        displayName,
        bootstrapServers,
        Option.when(properties.nonEmpty)(properties),
        color,
        icon,
        schemaRegistry,
        Option.when(ignoreUntrustedCertificate)(ignoreUntrustedCertificate),
        kafkaFlavor
      )
    )
  }
}
object KafkaClusterForCli {

  /**
   * Lets generic audit code split any record into metadata and spec through `toMetadataAndSpec`.
   */
  given ToMetadataAndSpec[KafkaClusterForCli] =
    ToMetadataAndSpec.instance(_.toMetadataAndSpec)

  /**
   * The resource name comes from the cluster slug, and missing properties become an empty map. The
   * effect is built with `ZIO.succeed` on both paths, so it cannot fail.
   */
  def fromKafka(kafka: KafkaCluster): UIO[KafkaClusterForCli] =
    val propertiesIo: UIO[Map[String, String]] = kafka.properties.map(_.propertiesMap) match
      case None        => ZIO.succeed(Map.empty[String, String])
      case Some(value) => ZIO.succeed(value)

    propertiesIo.map(properties =>
      KafkaClusterForCli(
        ResourceName.fromClusterSlug(kafka.clusterSlug),
        kafka.name,
        kafka.labels,
        kafka.bootstrapServers,
        properties,
        kafka.color,
        kafka.icon,
        kafka.schemaRegistry.map(_.schemaRegistry),
        kafka.ignoreUntrustedCertificate,
        kafka.kafkaFlavor
      )
    )
  /**
   * Reverses `toMetadataAndSpec`: a `None` value becomes `Map.empty` or `false` again, so a record
   * sent through both methods comes back equal.
   */
  def fromMetadataAndSpec(metadata: KafkaClusterMetadata, spec: KafkaClusterSpec): KafkaClusterForCli =
    KafkaClusterForCli(
      metadata.name,
      spec.displayName,
      metadata.labels.getOrElse(Map.empty),
      spec.bootstrapServers,
      spec.properties.getOrElse(Map.empty),
      spec.color,
      spec.icon,
      spec.schemaRegistry,
      spec.ignoreUntrustedCertificate.getOrElse(false),
      spec.kafkaFlavor
    )

  /**
   * Tags audit entries for this record with the `KafkaCluster` resource type.
   */
  given AuditLogResourceResolver[KafkaClusterForCli] =
    AuditLogResourceResolver.instance[KafkaClusterForCli]:
      AuditLogResourceType.KafkaCluster
}
