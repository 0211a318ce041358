/*
 * Holds an organization record with a circe JSON codec and a fixed realm UUID computed from its
 * id.
 */
package io.alrelin.admin.domain.models

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.core.domain.organization.OrganizationId

import java.time.Instant
import java.util.UUID

final case class Organization(
                         id: OrganizationId,
                         slug: String,
                         name: String,
                         createdAt: Instant,
                         updatedAt: Instant,
                       ) {
  /**
   * Lazy, so the realm UUID is computed once per instance, on first use.
   */
  lazy val realm = Organization.realm(id)
}

object Organization {
  val invitationLinkValidForDays = 7L

  // Name-based UUID derived from the organization id
  def realm(id: Int): UUID = {
    // Same id always gives the same UUID; id 5, for example, hashes "organization:5".
    UUID.nameUUIDFromBytes(s"organization:$id".getBytes)
  }

  given organizationCodec: Codec[Organization] = ConfiguredCodec.derived(using Configuration.default)
}
