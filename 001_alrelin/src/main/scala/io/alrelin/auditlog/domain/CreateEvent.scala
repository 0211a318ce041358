/*
 * Holds the fields of an audit event, without the id and timestamp that Event has; context may be
 * absent here.
 */
package io.alrelin.auditlog.domain

import io.circe.Json
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

final case class CreateEvent(
    eventType: EventType,
    message: String,
    service: Service,
    organizationId: OrganizationId,
    userEmail: Email,
    resourceId: ResourceId,
    tags: List[Tag],
    context: Option[Json]
) {
  /**
   * Built from each value's toString, so service A, type B and message "x" give "A/B: x".
   */
  val summary = s"$service/$eventType: $message"
}
