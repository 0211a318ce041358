// Stand-in for tapir-refined (not served by the registry here): tapir schemas for refined types that
// check the refinement's predicate, with only the members this project calls.
package sttp.tapir.codec.refined

import eu.timepit.refined.api.{Refined, Validate}
import eu.timepit.refined.refineV
import sttp.tapir.{Schema, ValidationResult, Validator}

trait LowPriorityValidatorForPredicate

trait TapirCodecRefined {
  implicit def refinedTapirSchema[V, P](implicit schema: Schema[V], validate: Validate[V, P]): Schema[V Refined P] =
    schema
      .map(value => refineV[P](value).toOption)(_.value)
      .validate(Validator.custom(refined => ValidationResult.validWhen(validate.isValid(refined.value))))
}

object `package` extends TapirCodecRefined with LowPriorityValidatorForPredicate
