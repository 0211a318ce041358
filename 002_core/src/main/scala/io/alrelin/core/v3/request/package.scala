package io.alrelin.core.v3

import cats.Bifunctor
import cats.data.{EitherT, Kleisli, WriterT}
import cats.free.Free
import io.alrelin.core.v3.domain.{Realm, RealmWithSchema, ResourceId}
import io.alrelin.core.v3.request.PermissionLog.PermissionReport
import io.alrelin.core.v3.schema.CheckedSchema
import zio.{Task, UIO}

package object request:
  // The free monad of operations
  // A means the result expected from this free monad by instantiating it
  type PermissionOp[A] = Free[Operation, A]

  // A monad built on PermissionOps that can raise domain errors
  // E is the type of errors, A is the type of the value
  // We use a value of type PermissionIO to represent a series of permission operations
  // E.g: check for listTopic permission and raise an error is there is a problem, then check is user has produce permissions
  type PermissionIO[E, A] = EitherT[[X] =>> Kleisli[PermissionOp, RealmWithSchema, X], E, A]

  // Logging is accumulated with a writer monad
  type TracedPermissionIO[A] = WriterT[UIO, Vector[PermissionLog], A]

  // A module to help building and use the free monad stack
  object PermissionIO {

    // An instance for MonadError, it gives in one Typeclass most of the monadic operations that we need
    private def monadError[E] = cats.MonadError[[X] =>> PermissionIO[E, X], E]

    // A value to represent nothingness in our monad
    def unit[E]: PermissionIO[E, Unit] = monadError.unit

    // Build a value from an actual value
    def pure[E, A](a: A): PermissionIO[E, A] = monadError.pure(a)

    // Build value representing an error
    def raiseError[E, A](error: E): PermissionIO[E, A] = monadError.raiseError(error)

    // Raise an error if the condition is met
    def raiseWhen[E](cond: Boolean)(error: E): PermissionIO[E, Unit] = monadError.raiseWhen(cond)(error)

    // Raise an error unless the condition is met
    def raiseUnless[E](cond: Boolean)(error: E): PermissionIO[E, Unit] = monadError.raiseUnless(cond)(error)

    // Execute an effect if a condition is met
    def whenA[E, A](cond: Boolean)(f: PermissionIO[E, A]): PermissionIO[E, Unit] =
      monadError.whenA(cond)(f)

    // Execute an effectful condition, if that condition is met, execute another effect
    def whenM[E, A](cond: PermissionIO[E, Boolean])(f: PermissionIO[E, A]): PermissionIO[E, Unit] =
      // ifM needs both branches to be Unit, so f's result is dropped. If cond raises an error, f
      // never runs and the error propagates.
      monadError.ifM(cond)(ifTrue = f.map(_ => ()), ifFalse = unit)

    // Lift a PermissionOp (which is a free monad) in our stack of monads
    // liftF is used because PermissionOp is a free monad, if it was a free applicative it would be lift
    def liftF[E, A](op: Operation[A]): PermissionIO[E, A] =
      // The op is lifted as a Right and ignores the RealmWithSchema, so it can never raise E.
      EitherT.liftF(Kleisli.liftF(Free.liftF(op)))

    // Lift an operation that can fail
    def liftEither[E, A](op: Operation[Either[E, A]]): PermissionIO[E, A] =
      // A Left produced by the op becomes a raised error of this stack, not a successful value.
      EitherT(Kleisli.liftF(Free.liftF(op)))

    // If an option is empty, raise the error, otherwise return the value
    def fromOption[E, A](oa: Option[A], ifEmpty: => E): PermissionIO[E, A] =
      // ifEmpty is by-name, so it is only built when oa is None.
      monadError.fromOption(oa, ifEmpty)

    // An effect that read from the environment to get the schema
    def withSchema[E, A]: PermissionIO[E, CheckedSchema] =
      // The schema comes from the RealmWithSchema supplied when the Kleisli is run; this step
      // never raises.
      EitherT.liftF(Kleisli.ask[PermissionOp, RealmWithSchema].map(_.schema))

    // Loop on each branch, find the first condition that is true and run the associated effect
    // if no condition is true, then the final effect (els) is executed
    def ifElseM[E, A](branches: (PermissionIO[E, Boolean], PermissionIO[E, A])*)(els: PermissionIO[E, A]): PermissionIO[E, A] =
      // Conditions run in order and stop at the first true one; later conditions and their effects
      // are not run.
      monadError.ifElseM(branches: _*)(els)

    extension [E, A](io: PermissionIO[E, A])

      /**
       * The cast does no runtime check; erasure leaves the value unchanged, so only the static
       * error type grows.
       */
      def leftWiden[EE >: E]: PermissionIO[EE, A] = io.asInstanceOf[PermissionIO[EE, A]]
  }

  extension [A](io: PermissionIO[Nothing, A])

    // Nothing is the type that has no values, so if we have a PermissionIO that does not raise error (Nothing)
    // we should be able to compose it with PermissionIO that raise any kind of error.
    // We are just weakening the type
    def leftWiden[B]: PermissionIO[B, A] = Bifunctor[PermissionIO].leftWiden(io)

  extension [A](eff: TracedPermissionIO[A])

    // Make a report from a traced permission effect (that is from our logging monad)
    def produceReport(label: String, realm: Realm): Task[(PermissionReport, A)] =
      // The measured time covers running every operation in eff, with its log, not just building
      // the report.
      eff.run.timed.map { case (execTime, (logs, result)) =>
        (PermissionReport(realm, label, execTime, logs), result)
      }

  /**
   * This needs a ResourceEncoder for A in scope; without one, toResourceId does not compile.
   */
  extension [A](value: A)(using codec: ResourceEncoder[A])
    def toResourceId: ResourceId = codec.encodeResource(value)
