package io.alrelin.common.circe

import enumeratum.{Circe, Enum, EnumEntry}
import io.circe.{Decoder, Encoder}

/** enum codecs that doesn't care about case */
trait PermissifCirceEnum[A <: EnumEntry] {
  self: Enum[A] =>
  implicit val circeEncoder: Encoder[A] = Circe.encoder(self)
  /**
   * Decoding ignores case, so "foo" and "FOO" match one entry; encoding writes entryName.
   */
  implicit val circeDecoder: Decoder[A] = Circe.decodeCaseInsensitive(self)
}
