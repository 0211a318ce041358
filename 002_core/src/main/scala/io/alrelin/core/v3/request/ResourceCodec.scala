/*
 * Typeclasses that convert a value into a ResourceId and back. Decoding returns an Option, so an
 * id that does not fit the type yields None. Encoders are adapted with contramap, and decoders
 * with map and flatMap. ResourceCodec joins both and adds a DefinitionName.
 */
package io.alrelin.core.v3.request

import io.alrelin.core.v3.domain.ResourceId
import io.alrelin.core.v3.schema.DefinitionName

trait ResourceEncoder[A] { self =>
  def encodeResource(value: A): ResourceId

  def contramap[B](f: B => A): ResourceEncoder[B] = new ResourceEncoder[B] {
    def encodeResource(value: B): ResourceId = self.encodeResource(f(value))
  }

}
object ResourceEncoder {
  def encode[A](value: A)(implicit encoder: ResourceEncoder[A]): ResourceId = encoder.encodeResource(value)
}

trait ResourceDecoder[A] { self =>
  def decodeResource(resourceId: ResourceId): Option[A]

  final def map[B](f: A => B): ResourceDecoder[B] = new ResourceDecoder[B] {
    def decodeResource(resourceId: ResourceId): Option[B] = self.decodeResource(resourceId).map(f)
  }

  /**
   * Decodes the same ResourceId twice: the first result chooses the second decoder, and a None
   * from either step gives None.
   */
  final def flatMap[B](f: A => ResourceDecoder[B]): ResourceDecoder[B] = new ResourceDecoder[B] {
    def decodeResource(resourceId: ResourceId): Option[B] =
      self.decodeResource(resourceId).flatMap(a => f(a).decodeResource(resourceId))
  }
}

object ResourceDecoder {
  def decode[A](value: ResourceId)(implicit decoder: ResourceDecoder[A]): Option[A] = decoder.decodeResource(value)
}

trait ResourceCodec[A] extends ResourceEncoder[A] with ResourceDecoder[A] {
  def definition: DefinitionName
}
