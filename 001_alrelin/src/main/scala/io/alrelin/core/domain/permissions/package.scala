/*
 * String-backed subtypes for role ids, names and descriptions, each reusing String's Circe
 * instances unchanged.
 */
package io.alrelin.core.domain

import io.alrelin.common.circe.stringCodec
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe.{Codec, KeyDecoder, KeyEncoder}
import zio.prelude.Subtype

package object permissions {

  object RoleId extends Subtype[String] with ExtendedSub[String] {
    /**
     * Key instances let a map keyed by RoleId encode as a JSON object whose field names are the
     * raw id strings.
     */
    implicit lazy val keyEncoder: KeyEncoder[RoleId.Type] = wrapAll(KeyEncoder.encodeKeyString)
    implicit lazy val keyDecoder: KeyDecoder[RoleId.Type] = wrapAll(KeyDecoder.decodeKeyString)
    /**
     * wrap only retags the literal, so a decoded "admin" key equals Admin.
     */
    val Member                                            = wrap("member")
    val Admin                                             = wrap("admin")
  }
  type RoleId = RoleId.Type

  object RoleName extends Subtype[String] with ExtendedSub[String] {
    implicit lazy val codec: Codec[RoleName.Type] = wrapAll(Codec[String])
  }
  type RoleName = RoleName.Type

  object RoleDescription extends Subtype[String] with ExtendedSub[String] {
    implicit lazy val codec: Codec[RoleDescription.Type] = wrapAll(Codec[String])
  }
  type RoleDescription = RoleDescription.Type
}
