/*
 * Validators are continuations that accumulate error lists, and running one yields either success
 * or a non-empty list of errors.
 */
package io.alrelin.core.domain.selfserve

import cats.Eval
import cats.data.Cont
import cats.data.NonEmptyList

package object policy {
  type Validator[A] = Cont[List[ValidationError], A]

  extension [A](validator: Validator[A]) {
    def result: Either[NonEmptyList[ValidationError], Unit] =
      // The final continuation adds no errors, so any errors come from earlier steps.
      validator.run(_ => Eval.always(Nil)).value match {
        case Nil         => Right(())
        case err :: errs => Left(NonEmptyList.of(err, errs: _*))
      }
  }
}
