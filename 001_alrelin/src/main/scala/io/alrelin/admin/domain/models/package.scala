/*
 * Circe codecs shared by the models: instants travel as epoch-millisecond longs, and string enums
 * as their value strings.
 */
package io.alrelin.admin.domain

import enumeratum.values._
import io.circe.{Codec, Decoder, Encoder}

import java.time.Instant
package object models {
  /**
   * Encoding keeps only whole milliseconds, so sub-millisecond precision is lost on a round trip.
   */
  implicit lazy val instantCodec: Codec[Instant] = Codec.from(
    Decoder.decodeLong.map(Instant.ofEpochMilli),
    Encoder.encodeLong.contramap(_.toEpochMilli)
  )

  def stringEnumCodec[E <: StringEnumEntry](`enum`: StringEnum[E]): Codec[E] =
    // A string matching no enum value fails decoding with the lookup error's message.
    Codec.from(
      Decoder.decodeString.emap(`enum`.withValueEither(_).left.map(_.getMessage)),
      Encoder.encodeString.contramap(_.value)
    )

}
