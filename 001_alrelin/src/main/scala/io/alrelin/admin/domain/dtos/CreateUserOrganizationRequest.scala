/*
 * Links a user to an organization with an optional theme, recording which user created the link.
 */
package io.alrelin
package admin.domain.dtos

import admin.domain.models.Theme
import core.domain.organization.OrganizationId
import libs.primitives.prelude.types.UserId

final case class CreateUserOrganizationRequest(
  organizationId: OrganizationId,
  userId: UserId,
  theme: Option[Theme],
  createdBy: UserId
)
