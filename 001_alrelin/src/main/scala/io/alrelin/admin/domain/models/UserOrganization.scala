/*
 * Immutable record tying a user to an organization, with an optional theme plus creation and
 * update instants.
 */
package io.alrelin.admin.domain.models

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.libs.primitives.prelude.types.UserId

import java.time.Instant

final case class UserOrganization(
      organizationId: OrganizationId,
      userId: UserId,
      theme: Option[Theme],
      createdAt: Instant,
      updatedAt: Instant
)
