/*
 * Models an organization as its id and slug, with a circe decoder derived from the case class
 * fields.
 */
package io.alrelin.governance.models

import io.circe.Decoder
import io.alrelin.core.domain.organization.{OrganizationId, OrganizationSlug}

final case class Organization(id: OrganizationId, slug: OrganizationSlug)

object Organization {
  implicit def circeDecoder: Decoder[Organization] = Decoder.derived[Organization]

}
