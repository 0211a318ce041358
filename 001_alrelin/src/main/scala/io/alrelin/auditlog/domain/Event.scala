/*
 * A stored audit event: the CreateEvent fields plus a UUID id and an Instant timestamp, with
 * context required rather than optional.
 */
package io.alrelin.auditlog.domain

import cats.Eq
import io.circe.Json
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

import java.time.Instant
import java.util.UUID

final case class Event(
    id: UUID,
    timestamp: Instant,
    eventType: EventType,
    message: String,
    service: Service,
    organizationId: OrganizationId,
    userEmail: Email,
    resourceId: ResourceId,
    tags: List[Tag],
    context: Json
)

object Event {
  /**
   * Uses case-class equality, so two events are equal only when every field matches, id and
   * timestamp included.
   */
  implicit lazy val eventEq: Eq[Event] = Eq.fromUniversalEquals
}
