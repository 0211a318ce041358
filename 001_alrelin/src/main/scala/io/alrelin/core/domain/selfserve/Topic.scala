/*
 * Models a topic on a cluster and splits it into a metadata part and a spec part, which can be
 * written as one JSON object with metadata and spec fields. Empty label and config maps become
 * absent values in the split form and come back as empty maps when rebuilt. Given instances pass
 * the split and the audit resource type to the audit code.
 */
package io.alrelin.core.domain.selfserve

import io.circe.syntax.*
import io.circe.Json
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.{
  PartitionsCount,
  ReplicationFactor,
  TopicConfigKey,
  TopicConfigValue,
  TopicName
}
import io.circe.{Encoder, KeyEncoder}

case class Topic(
    name: TopicName,
    cluster: ClusterSlug,
    labels: Map[LabelKey, String],
    partitions: PartitionsCount,
    replicationFactor: ReplicationFactor,
    configs: Map[TopicConfigKey, TopicConfigValue]
):

  /**
   * Empty labels or configs become None rather than an empty map, so the split form only carries
   * maps that hold entries.
   */
  def toMetadataAndSpec: (TopicMetadata, TopicSpec) =
    val metadata = TopicMetadata(name, cluster, Option.when(labels.nonEmpty)(labels))
    metadata -> TopicSpec(partitions, replicationFactor, Option.when(configs.nonEmpty)(configs))

  def toSpecAndMetadataJson: Json =
    val (metadata, spec) = toMetadataAndSpec
    Json.obj(
      "metadata" -> metadata.asJson,
      "spec"     -> spec.asJson
    )

object Topic:

  /** @return
    *   the [[Topic]] built from the spec and metadata
    */
  def fromSpecAndMetadata(topicMetadata: TopicMetadata, topicSpec: TopicSpec): Topic =
    // Reverses toMetadataAndSpec: a None labels or configs value yields an empty map, so a topic
    // without labels or configs survives the round trip unchanged.
    Topic(
      name = topicMetadata.name,
      cluster = topicMetadata.cluster,
      labels = topicMetadata.labels.getOrElse(Map.empty),
      partitions = topicSpec.partitions,
      replicationFactor = topicSpec.replicationFactor,
      configs = topicSpec.configs.getOrElse(Map.empty)
    )

  given ToMetadataAndSpec[Topic] =
    ToMetadataAndSpec.instance[Topic, TopicMetadata, TopicSpec](_.toMetadataAndSpec)

  given AuditLogResourceResolver[Topic] = AuditLogResourceResolver.instance(AuditLogResourceType.Topic)

final case class TopicMetadata(name: TopicName, cluster: ClusterSlug, labels: Option[Map[LabelKey, String]]) derives Encoder

final case class TopicSpec(
    partitions: PartitionsCount,
    replicationFactor: ReplicationFactor,
    configs: Option[Map[TopicConfigKey, TopicConfigValue]]
)

object TopicSpec:
  // Config keys are written as the plain key text
  private given KeyEncoder[TopicConfigKey] = KeyEncoder.encodeKeyString.contramap(TopicConfigKey.unwrap)
  /**
   * The derived encoder uses the private key encoder above, so configs encodes as a JSON object
   * whose field names are the unwrapped config keys.
   */
  given Encoder.AsObject[TopicSpec]        = Encoder.AsObject.derived
