/*
 * Defines the not-found console error raised when a topic is absent from a given cluster.
 */
package io.alrelin.errors.topic

import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}

case class TopicNotFound(
    topicName: TopicName,
    clusterSlug: ClusterSlug
) extends ConsoleError(
      kind = ConsoleErrorKind.NotFound,
      title = s"""Topic "$topicName" not found""",
      message = s"""Topic "$topicName" does not exist in the cluster "$clusterSlug"""",
      cause = None
    )
