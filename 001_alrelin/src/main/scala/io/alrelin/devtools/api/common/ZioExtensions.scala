/*
 * Adds implicit ZIO helpers: a memeid UUID from Random, effectful error remapping for streams and
 * queries, and error-type widening.
 */
package io.alrelin.devtools.api.common

import memeid.UUID
import zio._
import zio.query.ZQuery
import zio.stream.ZStream

object ZioExtensions {

  implicit final class RichRandomTypeService(private val random: Random.type) extends AnyVal {
    def nextUUID4s: UIO[UUID] =
      random.nextUUID.map(UUID.fromUUID)
  }

  implicit final class ZStreamOps[R, E, A](private val self: ZStream[R, E, A]) extends AnyVal {

    def mapErrorM[R1 <: R, E1](f: E => URIO[R1, E1]): ZStream[R1, E1, A] =
      // Flipping turns f's computed error into a failure, ending the stream with it.
      self.catchAll(e => ZStream.fromZIO(f(e).flip))

  }
  implicit final class ZQueryOps[R, E, A](private val self: ZQuery[R, E, A]) extends AnyVal {

    def mapErrorM[R1 <: R, E1](f: E => URIO[R1, E1]): ZQuery[R1, E1, A] =
      self.foldQuery(e => ZQuery.fromZIO(f(e).flip), a => ZQuery.succeed(a))

  }

  extension [R, E, A](z: ZIO[R, E, A]) {
    /**
     * mapError(identity) changes only the static error type.
     */
    def widenError[E2 >: E]: ZIO[R, E2, A] = z.mapError(identity)
  }

}
