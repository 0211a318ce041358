package io.alrelin.core.domain.selfserve

import io.alrelin.common.circe.nonEmptyStringCodec
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.circe.Encoder

/**
 * A Kafka resource named by type, name and pattern type; `connectCluster` is the Kafka Connect
 * cluster of a connector resource.
 */
final case class Resource(
    `type`: ResourceType,
    name: String,
    patternType: ResourcePatternType,
    connectCluster: Option[KafkaConnectSlug]
) derives Encoder

/**
 * A resource an application instance owns, fully (ALL) or in part (LIMITED).
 */
final case class ResourceWithOwnership(
    `type`: ResourceType,
    name: String,
    patternType: ResourcePatternType,
    connectCluster: Option[KafkaConnectSlug],
    ownershipMode: OwnershipMode
) derives Encoder

object ResourceWithOwnership:
  // Orders on every field, so distinct resources never collapse in a SortedSet
  given Ordering[ResourceWithOwnership] = Ordering.by(r =>
    (r.`type`.entryName, r.name, r.patternType.entryName, r.connectCluster.map(_.value), r.ownershipMode.ordinal)
  )

/**
 * A reference from a schema to another subject's schema version, under the name the schema
 * imports it by.
 */
final case class SchemaReference(name: String, subject: String, version: Int) derives Encoder
