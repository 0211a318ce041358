/*
 * Defines organization id and slug subtypes of Int and String, each with a circe codec on the bare
 * underlying value.
 */
package io.alrelin.core.domain

import io.circe.{Codec, Decoder, Encoder}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import sttp.tapir.codec.zio.prelude.newtype.TapirNewtypeSupport
import zio.prelude.Subtype

object organization {
  object OrganizationId extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * wrapAll reuses the Int codec unchanged, so an id is a bare JSON number.
     */
    implicit val organizationIdCodec: Codec[OrganizationId] = wrapAll(Codec.from(Decoder.decodeInt, Encoder.encodeInt))

    /**
     * Always the id 1.
     */
    def defaultOrg: OrganizationId.Type = OrganizationId(1)
  }
  type OrganizationId = OrganizationId.Type
  object OrganizationSlug extends Subtype[String] with TapirNewtypeSupport[String] {
    implicit val organizationSlugCodec: Codec[OrganizationSlug] =
      wrapAll(Codec.from(Decoder.decodeString, Encoder.encodeString))
  }
  type OrganizationSlug = OrganizationSlug.Type
}
