/*
 * Defines Resolution, a lazily evaluated computation that threads a ResolutionState and may stop
 * with a String error through EitherT over Eval. The companion helpers lift plain values, failures
 * and Either results into it, and read, set or modify the state between steps.
 */
package io.alrelin.core

import cats.data.{EitherT, StateT}
import cats.Eval
import io.alrelin.core.v3.schema.ResolutionState

package object v3:

  type ResolutionResult[A] = EitherT[Eval, String, A]
  type Resolution[A] = StateT[ResolutionResult, ResolutionState, A]

  object Resolution:
    def pure[A](a: A): Resolution[A]                                    = StateT.pure(a)
    val unit: Resolution[Unit]                                          = pure(())
    def fail[A](msg: String): Resolution[A]                             = fromEither(Left(msg))
    def fromEither[A](either: Either[String, A]): Resolution[A]         = StateT.liftF(EitherT.fromEither[Eval](either))
    /**
     * Wraps the run in Eval.defer, so the by-name computation is built only once a state is
     * supplied, which keeps recursive resolutions lazy.
     */
    def defer[A](defer: => Resolution[A]): Resolution[A]                =
      StateT(s => EitherT(Eval.defer(defer.run(s).value)))
    def modifyState(f: ResolutionState => ResolutionState): Resolution[Unit] = StateT.modify(f)
    def setState(s: ResolutionState): Resolution[Unit]                       = StateT.set(s)
    val getState: Resolution[ResolutionState]                                = StateT.get[ResolutionResult, ResolutionState]
