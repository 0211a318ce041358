/*
 * Stores the two pattern kinds as their case names in database columns, JSON and the API schema,
 * and reads input regardless of letter case.
 */
package io.alrelin.core.domain.selfserve

import doobie.util.{Get, Put}
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.Schema

enum PatternType:
  case PREFIXED, LITERAL

object PatternType {
  given Put[PatternType] = Put[String].contramap(_.toString)
  /**
   * Uppercases first, so "literal" reads as LITERAL; valueOf throws on any other name.
   */
  given Get[PatternType] = Get[String].map { value => PatternType.valueOf(value.toUpperCase) }

  given Codec[PatternType] = Codec.from(
    Decoder[String].emap { value =>
      // Unknown input fails decoding rather than throwing, e.g. "foo" gives "got foo expected one
      // of [PREFIXED, LITERAL]".
      PatternType.values.find(_.toString == value.toUpperCase()).toRight(s"got $value expected one of ${PatternType.values.mkString("[", ", ", "]")}")
    },
    Encoder[String].contramap(_.toString)
  )
  given Schema[PatternType] = Schema.derivedEnumeration[PatternType].defaultStringBased
}
