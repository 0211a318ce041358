/*
 * Immutable input for creating a group within an organization, with no codec or validation.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.organization.OrganizationId

final case class CreateGroupRequest(
  name: String,
  description: Option[String],
  slug: String,
  organizationId: OrganizationId,
  externalGroups: List[String]
)
