/*
 * Models audit-event filter criteria as cases of one sealed trait, so pattern matches over them
 * can be checked for exhaustiveness.
 */
package io.alrelin.auditlog.domain

import cats.data.NonEmptySet
import io.alrelin.core.domain.values.Email

import java.time.Instant
import java.util.UUID

sealed trait EventFilter
object EventFilter {
  /**
   * NonEmptySet means a set-based filter always holds at least one value.
   */
  final case class UserFilter(userEmails: NonEmptySet[Email]) extends EventFilter
  final case class ResourceTypeFilter(resourceTypes: NonEmptySet[ResourceType]) extends EventFilter
  final case class EventTypeFilter(eventTypes: NonEmptySet[EventType]) extends EventFilter
  final case class ClusterFilter(clusterIds: NonEmptySet[UUID]) extends EventFilter
  final case class ResourceNameFilter(contains: String) extends EventFilter
  /**
   * The range is half-open, so equal start and end match no instant.
   */
  final case class DateFilter(startInclusive: Instant, endExclusive: Instant) extends EventFilter
}
