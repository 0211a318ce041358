package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.schema.ArgBuilder
import io.circe.{Codec, Decoder, Encoder}
import memeid.UUID
import sttp.tapir.Schema
import sttp.tapir.codec.zio.prelude.newtype.TapirNewtypeSupport
import zio.prelude._

object extensions {

  /**
   * JSON goes through java.util.UUID, so the wire form is the standard UUID string and malformed
   * strings fail decoding.
   */
  implicit val uuidCodec: Codec[UUID] = Codec.from(Decoder.decodeUUID.map(memeid.UUID.fromUUID), Encoder.encodeUUID.contramap(m => m.asJava()))

  private implicit def deriveArgBuilder[A](implicit r: Newtype[A], argBuilder: ArgBuilder[A]): ArgBuilder[r.Type] =
    // A value failing the newtype's assertion becomes a GraphQL execution error naming the type
    // and the raw input.
    argBuilder.flatMap(input => r.make(input).toEitherWith(_ => ExecutionError(s"Can't build a ${newtypeName(r)} from input $input")))

  // Simple class name of the given object without its last character (the `$` of a companion object)
  def newtypeName[A](a: A): String = a.getClass.getSimpleName.dropRight(1)

  private implicit def deriveNewtypeDecoder[A](implicit r: Newtype[A], decoder: Decoder[A]): Decoder[r.Type] =
    // Assertion failures are joined into the decode error message.
    decoder.emap(x => r.make(x).toEitherWith(_.mkString))

  implicit val memeSchema: Schema[UUID] = Schema.schemaForUUID.map(uuid => Some(memeid.UUID.fromUUID(uuid)))(_.asJava())

  /** `unsafe` wraps a value without checking the newtype's assertion. */
  trait UnsafeSub[A] { self: Newtype[A] =>
    def unsafe(a: A): Type                 = wrap(a)
    def unsafeAll[F[_]](fa: F[A]): F[Type] = wrapAll(fa)
  }

  /** Marks a newtype whose `unsafe` comes from [[Extended]]. */
  trait Unsafe

  /** Marks a newtype of generated UUIDs. */
  trait UUIDGenerator

  /**
   * JSON, GraphQL, tapir and doobie instances of a newtype, taken from those of its underlying type; decoding
   * and GraphQL arguments check the newtype's assertion.
   */
  trait Extended[A] extends UnsafeSub[A] with TapirNewtypeSupport[A] { self: Newtype[A] =>
    implicit def derivedEncoder(implicit encoder: Encoder[A]): Encoder[Type] = wrapAll(encoder)
    implicit def derivedDecoder(implicit decoder: Decoder[A]): Decoder[Type] = deriveNewtypeDecoder(using self, decoder)
    implicit def derivedCalibanSchema(implicit schema: caliban.schema.Schema[Any, A]): caliban.schema.Schema[Any, Type] =
      schema.contramap(unwrap)
    implicit def derivedArgBuilder(implicit argBuilder: ArgBuilder[A]): ArgBuilder[Type] = deriveArgBuilder(using self, argBuilder)
    implicit def derivedPut(implicit put: doobie.Put[A]): doobie.Put[Type] = wrapAll(put)
    implicit def derivedGet(implicit get: doobie.Get[A]): doobie.Get[Type] = wrapAll(get)
  }

  trait ExtendedSub[A] extends Extended[A] { self: Subtype[A] => }

  implicit class ExtendedSubWrapper[T <: Subtype[_], S](val subtype: T) extends AnyVal

  implicit class RichGen[A](self: zio.Random => scala.util.Random => zio.test.Sample[Any, A])

  import zio.RIO
  import zio.kafka.serde.Serializer

  implicit class RichSerializer[A](val self: Serializer[Any, A]) extends AnyVal {
    def contraMap[B](f: B => A): Serializer[Any, B]                = self.contramap(f)
    def contraFlatMap[B](f: B => RIO[Any, A]): Serializer[Any, B]  = self.contramapM(f)
  }
}
