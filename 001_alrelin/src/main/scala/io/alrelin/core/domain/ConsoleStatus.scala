/*
 * Holds a two-state console readiness flag in a Ref, provided as a layer that starts NotReady.
 */
package io.alrelin.core.domain

import zio.{Ref, ZLayer}

sealed trait ConsoleState

object ConsoleState {
  val initLayer: ZLayer[Any, Nothing, Ref[ConsoleState]] = ZLayer.fromZIO(Ref.make[ConsoleState](NotReady))

  case object NotReady extends ConsoleState
  case object Ready    extends ConsoleState
}
