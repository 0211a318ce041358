/*
 * Holds binary data and converts it to and from URL-safe Base64, giving circe a codec that reads
 * and writes that data as a JSON string.
 */
package io.alrelin.core.service.crypto

import io.circe.*
import zio.Chunk

import java.nio.charset.StandardCharsets.UTF_8
import scala.util.Try

private[crypto] object Base64:

  final case class Base64Binary(value: Chunk[Byte])

  def fromB64(value: String): Either[String, Base64Binary] =
    // Decoder exceptions become a Left holding their message, which emap reports as a JSON
    // decoding failure.
    Try(java.util.Base64.getUrlDecoder.decode(value.getBytes(UTF_8))).toEither.left.map(_.getMessage).map(v => Base64Binary(Chunk.fromArray(v)))

  def toB64(bin: Base64Binary): String =
    toB64(bin.value.toArray)

  def toB64(bin: Array[Byte]): String =
    java.util.Base64.getUrlEncoder.encodeToString(bin)

  implicit val base64BinaryCodec: Codec[Base64Binary] =
    Codec.from(Decoder[String].emap(fromB64), Encoder[String].contramap[Base64Binary](toB64))
