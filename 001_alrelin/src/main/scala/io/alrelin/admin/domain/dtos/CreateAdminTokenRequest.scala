/*
 * Immutable record of the values needed to create an admin token; the creating user may be absent.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.libs.primitives.prelude.types.UserId

import java.util.UUID

final case class CreateAdminTokenRequest(
  id:             UUID,
  organizationId: OrganizationId,
  name:           String,
  tokenHash:      String,
  createdBy:      Option[UserId])
