/*
 * Supplies implicit circe codecs for common scalar, time, UUID and non-empty string types, plus
 * one epoch-millisecond Instant codec that is not implicit and must be passed explicitly.
 */
package io.alrelin.common

import io.circe._
import eu.timepit.refined._
import eu.timepit.refined.api._
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.types.string.NonEmptyString

/** Circe codecs for standard types:
  *   - Int
  *   - String
  *   - Instant
  *   - UUID
  *   - Boolean
  */
package object circe {
  implicit val intCodec: Codec[Int]           = Codec.from(Decoder.decodeInt, Encoder.encodeInt)
  implicit val bigIntCodec: Codec[BigInt]     = Codec.from(Decoder.decodeBigInt, Encoder.encodeBigInt)
  implicit val stringCodec: Codec[String]     = Codec.from(Decoder.decodeString, Encoder.encodeString)
  implicit val instantCodec: Codec[java.time.Instant] =
    Codec.from(Decoder.decodeInstant, Encoder.encodeInstant)
  /**
   * Not implicit, so it never competes with instantCodec; for example, 1000 decodes to
   * 1970-01-01T00:00:01Z and encodes back to 1000.
   */
  val instantCodecAsEpoch: Codec[java.time.Instant] =
    Codec.from(Decoder.decodeLong, Encoder.encodeLong).iemap(epo => Right(java.time.Instant.ofEpochMilli(epo)))(_.toEpochMilli)

  implicit val uuidCodec: Codec[java.util.UUID] =
    Codec.from(Decoder.decodeUUID, Encoder.encodeUUID)
  implicit val booleanCodec: Codec[Boolean] =
    Codec.from(Decoder.decodeBoolean, Encoder.encodeBoolean)

  /**
   * An empty string fails decoding with refined's error message, while a blank " " passes because
   * only length is checked; encoding just unwraps the value.
   */
  implicit val nonEmptyStringCodec: Codec[NonEmptyString] = stringCodec.iemap( s => refineV[NonEmpty](s))(_.value)
}
