/*
 * Wraps salt bytes, converting them to and from Base64 text through the Base64 helper.
 */
package io.alrelin.core.service.crypto

import zio.Chunk

final case class Salt(value: Chunk[Byte])

object Salt {

  def fromB64(value: String): Either[String, Salt] =
    Base64.fromB64(value).map(b => Salt(b.value))

  def toB64(salt: Salt): String =
    Base64.toB64(salt.value.toArray)
}
