/*
 * Models a group owned by an organization, with a list of external group names and an admin flag
 * that defaults to false.
 */
package io.alrelin.admin.domain.models

import io.circe.*
import io.circe.derivation.*
import io.alrelin.core.domain.organization.OrganizationId

import java.time.*

final case class Group(
    id: Int,
    name: String,
    description: Option[String],
    slug: String,
    organizationId: OrganizationId,
    createdAt: Instant,
    updatedAt: Instant,
    externalGroups: List[String],
    isAdmin: Boolean = false
)

object Group:
  /**
   * The default configuration keeps JSON keys identical to the Scala field names.
   */
  implicit lazy val groupCodec: Codec[Group] = ConfiguredCodec.derived[Group](using Configuration.default)
