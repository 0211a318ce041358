/*
 * Defines zio-prelude subtypes for configuration values: boolean flags with ready-made enabled and
 * disabled constants, a port limited to 0 through 65535 with string parsing, and a non-empty auth
 * token.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.*
import zio.prelude.*

object common:

  object EnableDataMasking extends Subtype[Boolean] with ExtendedSub[Boolean]:
    val enabled  = EnableDataMasking(true)
    val disabled = EnableDataMasking(false)
  type EnableDataMasking = EnableDataMasking.Type

  object EnableGraphQLIntrospection extends Subtype[Boolean] with ExtendedSub[Boolean]:
    val enabled  = EnableGraphQLIntrospection(true)
    val disabled = EnableGraphQLIntrospection(false)
  type EnableGraphQLIntrospection = EnableGraphQLIntrospection.Type

  object Port extends Subtype[Int] with ExtendedSub[Int]:
    override inline def assertion: Assertion[Int] =
      Assertion.greaterThanOrEqualTo(0) && Assertion.lessThanOrEqualTo(65535)

    def parse(s: String): Validation[String, Port] =
      // Fails in two ways: "abc" gives no Int and fails with "Invalid port value: abc"; "70000"
      // parses but then fails the range assertion inside make.
      Validation.fromOptionWith(s"Invalid port value: $s")(s.toIntOption).flatMap(Port.make(_))
  type Port = Port.Type

  object AuthToken extends Subtype[String] with ExtendedSub[String]:
    override inline def assertion: Assertion[String] = Assertion.notEqualTo("")
  type AuthToken = AuthToken.Type
