// Stand-in for tapir-zio-prelude (not served by the registry here): tapir schemas for zio-prelude
// newtypes, checking the newtype's assertion, with only the members this project calls.
package sttp.tapir.codec.zio.prelude

import sttp.tapir.{Schema, ValidationResult, Validator}
import zio.prelude.Newtype

object newtype {
  trait TapirNewtypeSupport[A] { self: Newtype[A] =>
    implicit def tapirSchema(implicit schema: Schema[A]): Schema[Type] =
      schema
        .map(a => Some(wrap(a)))(unwrap)
        .validate(Validator.custom(value => make(unwrap(value)).toEither.fold(errors => ValidationResult.Invalid(errors.toList), _ => ValidationResult.Valid)))
  }
}
