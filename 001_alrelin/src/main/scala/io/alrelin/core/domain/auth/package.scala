/*
 * Defines the auth token id as a zio-prelude subtype of Int, with a JSON codec.
 */
package io.alrelin.core.domain

import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.codec.zio.prelude.newtype._
import zio.prelude.Subtype

package object auth {

  object TokenId extends Subtype[Int] with TapirNewtypeSupport[Int] {
    /**
     * Reuses circe's Int codec, so a TokenId is encoded as a bare JSON number.
     */
    implicit val tokenIdCodec: Codec[TokenId] = wrapAll(Codec.from(Decoder.decodeInt, Encoder.encodeInt))
  }
  type TokenId = TokenId.Type
}
