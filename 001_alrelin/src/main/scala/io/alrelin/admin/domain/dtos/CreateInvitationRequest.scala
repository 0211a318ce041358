/*
 * Request data for inviting an email address into an organization, with a circe JSON codec.
 */
package io.alrelin.admin.domain.dtos

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.core.domain.organization.OrganizationId

final case class CreateInvitationRequest(fromUserId: Int, organizationId: OrganizationId, toEmail: String)

object CreateInvitationRequest {
  /**
   * Default Configuration keeps JSON keys identical to the field names, so the key is toEmail.
   */
  implicit lazy val createInvitationRequestCodec: Codec[CreateInvitationRequest] =
    ConfiguredCodec.derived[CreateInvitationRequest](using Configuration.default)
}
