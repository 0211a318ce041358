/*
 * Identifies a partition by topic name and partition id, and derives circe JSON codecs plus a
 * Caliban schema and argument builder so the same value can be read, written and used in GraphQL.
 */
package io.alrelin.devtools.api.common.model

import caliban.schema.ArgBuilder.auto.*
import caliban.schema.Schema.auto.*
import caliban.schema.{ArgBuilder, Schema}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe.{Decoder, Encoder}
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}

final case class TopicPartition(topic: TopicName, partition: PartitionId)
object TopicPartition {
  /**
   * Default configuration keeps field names, so the JSON keys are "topic" and "partition".
   */
  implicit lazy val encoder: Encoder[TopicPartition] = ConfiguredEncoder.derived(using Configuration.default)
  implicit lazy val decoder: Decoder[TopicPartition] = ConfiguredDecoder.derived(using Configuration.default)
  implicit lazy val schema: Schema[Any, TopicPartition] = Schema.gen
  /**
   * Lets the type serve as a GraphQL input argument, not only as output.
   */
  implicit lazy val argBuilder: ArgBuilder[TopicPartition] = ArgBuilder.gen

}
