/*
 * Declares zio-prelude subtypes: strings whose assertion rejects the empty string, and integer
 * user ids with no assertion.
 */
package io.alrelin.libs.primitives.prelude

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Assertion.notEqualTo
import zio.prelude.Subtype

object types {
  object NonEmptyString extends Subtype[String] with ExtendedSub[String] {
    /**
     * Inline so zio-prelude can check literal values at compile time.
     */
    override inline def assertion = notEqualTo("")
  }
  type NonEmptyString = NonEmptyString.Type

  /** User id */
  object UserId extends Subtype[Int] with ExtendedSub[Int]
  type UserId = UserId.Type
}
