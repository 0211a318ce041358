/*
 * Checks a JSON policy document against one rule at a given path: a numeric range, a string from
 * an allowed list, a string outside a banned list, or a regex match. Each case finds its field
 * through a cursor on the document, using its required flag, converts the value to a number or
 * string, then applies its own check from Validator. The outcome is turned by result into Unit or
 * a non-empty list of errors. Each case's expected text is passed to the lookup and conversion
 * steps so their errors can quote it.
 */
package io.alrelin.core.domain.selfserve.policy

import cats.data.NonEmptyList
import io.circe.Json

/**
 * Sealed, so the four case classes below are the only constraints and matches over them are
 * checked for completeness.
 */
sealed trait PolicyConstraint {
  def expected: String
  def path: String
  def validate(json: Json): Either[NonEmptyList[ValidationError], Unit]
}

object PolicyConstraint {

  final case class Range(path: String, required: Boolean, min: Long, max: Long) extends PolicyConstraint {
    /**
     * This is the text quoted when the value is missing or not a number. For example, min 1 and
     * max 10 give "Range(1, 10)"; a value out of bounds is reported as "Range(1 to 10)".
     */
    override def expected: String = s"Range($min, $max)"

    override def validate(json: Json): Either[NonEmptyList[ValidationError], Unit] =
      result {
        Validator
          .field(path, required, json.hcursor, expected)
          .flatMap(Validator.asNumber(expected))
          .flatMap(Validator.range(min, max))
      }
  }

  final case class OneOf(path: String, required: Boolean, values: List[String]) extends PolicyConstraint {
    /**
     * With values List("a", "b") this gives "OneOf(a, b)"; an empty list gives "OneOf()".
     */
    override def expected: String = s"OneOf(${values.mkString(", ")})"

    override def validate(json: Json): Either[NonEmptyList[ValidationError], Unit] =
      result {
        Validator
          .field(path, required, json.hcursor, expected)
          .flatMap(Validator.asString(expected))
          .flatMap(Validator.oneOf(values))
      }
  }

  final case class NoneOf(path: String, required: Boolean, values: List[String]) extends PolicyConstraint {
    override def expected: String = s"NoneOf(${values.mkString(", ")})"

    override def validate(json: Json): Either[NonEmptyList[ValidationError], Unit] =
      result {
        Validator
          .field(path, required, json.hcursor, expected)
          .flatMap(Validator.asString(expected))
          .flatMap(Validator.noneOf(values))
      }

  }

  final case class Match(path: String, required: Boolean, regex: String) extends PolicyConstraint {
    /**
     * The pattern is wrapped in quotes, so the regex ^x$ gives Match("^x$").
     */
    override def expected: String = s"Match(\"$regex\")"

    override def validate(json: Json): Either[NonEmptyList[ValidationError], Unit] =
      result {
        Validator
          .field(path, required, json.hcursor, expected)
          .flatMap(Validator.asString(expected))
          .flatMap(Validator.matchPattern(regex))
      }
  }

}
