/*
 * Carries the slug, display name and creating user for a new organization, and supplies its JSON
 * codec.
 */
package io.alrelin
package admin.domain.dtos

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import libs.primitives.prelude.types.UserId

final case class CreateOrganizationRequest(
  slug: String,
  name: String,
  createdBy: UserId
)

object CreateOrganizationRequest {
  /**
   * Default configuration keeps JSON keys equal to field names; lazy defers derivation to first
   * use.
   */
  implicit lazy val createOrganizationRequestCodec: Codec[CreateOrganizationRequest] = ConfiguredCodec.derived(using Configuration.default)
}
