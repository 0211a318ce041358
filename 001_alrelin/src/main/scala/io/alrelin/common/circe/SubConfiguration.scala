package io.alrelin.common.circe

import io.circe.{Codec, Decoder, Encoder}

/**
 * One section of a larger configuration, written as its own JSON.
 */
final case class SubConfiguration[A](value: A)

object SubConfiguration {
  implicit def codec[A](implicit encoder: Encoder[A], decoder: Decoder[A]): Codec[SubConfiguration[A]] =
    Codec.from(decoder.map(SubConfiguration(_)), encoder.contramap(_.value))
}
