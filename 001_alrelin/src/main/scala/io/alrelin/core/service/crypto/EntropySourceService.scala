package io.alrelin.core.service.crypto

import com.tersesystems.securitybuilder.{EntropySource => JavaEntropySource}
import zio.{Chunk, UIO, ULayer, ZIO, ZLayer}

trait EntropySourceService {

  /** cryptographically random salt
    */
  def salt: UIO[Salt]

  /** to add randomness to a ciphered text we don't want the same value to be encoded the same
    *
    * @return
    *   initialization vector used to avoid repetition in cyphered text
    */
  def iv: UIO[EntropySourceService.IV]
}

object EntropySourceService {
  val DEFAULT_GCM_IV_LENGTH: Int = JavaEntropySource.DEFAULT_GCM_IV_LENGTH

  final case class IV(value: Chunk[Byte])
}

final class EntropySourceServiceLive extends EntropySourceService {

  /**
   * ZIO.succeed defers the call, so each evaluation draws a new salt.
   */
  override def salt: UIO[Salt] = ZIO.succeed(Salt(Chunk.fromArray(JavaEntropySource.salt())))

  override def iv: UIO[EntropySourceService.IV] =
    // Each call draws a new IV. Reusing an IV under the same GCM key breaks its confidentiality.
    ZIO.succeed(EntropySourceService.IV(Chunk.fromArray(JavaEntropySource.gcmIV())))
}

object EntropySourceServiceLive {
  val layer: ULayer[EntropySourceService] = ZLayer.succeed(new EntropySourceServiceLive())
}
