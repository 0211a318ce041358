package io.alrelin.testing

import zio.{IO, Runtime, Unsafe}

/** Runs an effect in a test and returns its value; a failure or defect is thrown. */
object ZioRun {
  def run[E, A](effect: IO[E, A]): A =
    Unsafe.unsafe(implicit unsafe => Runtime.default.unsafe.run(effect).getOrThrowFiberFailure())

  /** Runs an effect that is expected to fail and returns its typed error. */
  def runFailure[E, A](effect: IO[E, A]): E = run(effect.flip)
}
