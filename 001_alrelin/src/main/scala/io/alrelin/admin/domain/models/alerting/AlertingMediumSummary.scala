/*
 * Summarises one alerting medium: its UUID, its Medium kind, and whether it is the preferred
 * medium.
 */
package io.alrelin.admin.domain.models.alerting

import memeid4s.UUID

final case class AlertingMediumSummary(
  id: UUID,
  `type`: Medium,
  isPreferred: Boolean
)
