/*
 * Models a topic indexed for SQL, keyed by cluster and topic name and carrying its retention in
 * seconds; the companion rebuilds it from the identity and settings halves.
 */
package io.alrelin.core.domain.sql

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName

case class IndexedTopic(
                         cluster: ClusterSlug,
                         name: TopicName,
                         retentionTimeInSecond: Long
                       ) {

  /**
   * Splits identity (cluster, name) from settings (retention); fromMetadataAndSpec reverses this,
   * so a round trip gives an equal value.
   */
  def toMetadataAndSpec: (IndexedTopicMetadata, IndexedTopicSpec) = (
    IndexedTopicMetadata(cluster, name),
    IndexedTopicSpec(retentionTimeInSecond)
  )
}

object IndexedTopic {

  /**
   * Copies the three fields straight across without checks, so a zero or negative retention passes
   * through unchanged.
   */
  def fromMetadataAndSpec(metadata: IndexedTopicMetadata, spec: IndexedTopicSpec): IndexedTopic = {
    IndexedTopic(
      metadata.cluster,
      metadata.name,
      spec.retentionTimeInSecond
    )
  }
}

final case class IndexedTopicMetadata(cluster: ClusterSlug, name: TopicName)

final case class IndexedTopicSpec(retentionTimeInSecond: Long)
