/*
 * Defines two string subtypes for a record filter: a script's name and its code. Each rejects the
 * empty string and carries a Caliban argument builder and schema, so GraphQL arguments can be read
 * straight into it.
 */
package io.alrelin.consumer.kafka.filter.js.model

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

/** A JavaScript predicate that filters consumed records: its name and its code. */
object Predicate {
  object JsScriptName extends Subtype[String] with ExtendedSub[String] {
    /**
     * The assertion is inline, so zio-prelude rejects a literal "" at compile time; other values
     * fail when built through make.
     */
    override inline def assertion: Assertion[String] = Assertion.notEqualTo("")
    val argBuilder: ArgBuilder[JsScriptName] = derivedArgBuilder
    val schema: Schema[Any, JsScriptName]    = derivedCalibanSchema
  }
  type JsScriptName = JsScriptName.Type

  object JsScriptCode extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = Assertion.notEqualTo("")
    val argBuilder: ArgBuilder[JsScriptCode] = derivedArgBuilder
    val schema: Schema[Any, JsScriptCode]    = derivedCalibanSchema
  }
  type JsScriptCode = JsScriptCode.Type
}
