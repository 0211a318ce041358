/*
 * Defines checked scalar types for schema registry subjects, schema ids and schema versions. Each
 * is a zio-prelude Subtype, so a value can still be used as its base String or Int, but building
 * one is checked against an assertion. Each also gives a Caliban Schema that exposes it as a named
 * GraphQL scalar.
 */
package io.alrelin.devtools.api.common.types

import caliban.Value.{IntValue, StringValue}
import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

import java.{lang as jl}

object schemaregistry {
  /**
   * A Subtype rather than a Newtype, so a SubjectName can be passed wherever a String is expected
   * without unwrapping.
   */
  object SubjectName extends Subtype[String] with ExtendedSub[String]:
    inline override def assertion: Assertion[String] = Assertion.notEqualTo("")
    implicit lazy val schema: Schema[Any, SubjectName] =
      Schema
        .scalarSchema[SubjectName]("SubjectName", Some("Confluent subject name"), None, None, StringValue.apply)
  type SubjectName = SubjectName.Type

  object SchemaId extends Subtype[Int] with ExtendedSub[Int]:
    /**
     * Ids must be strictly positive: 1 passes, while 0 and negative values fail the assertion.
     */
    inline override def assertion: Assertion[Int] = Assertion.greaterThan(0)
    /**
     * Turns a boxed Integer from a Java API into a SchemaId by unboxing it before wrapping.
     */
    def fromJava(id: jl.Integer): SchemaId        = wrap(id.asInstanceOf[Int])
    implicit lazy val schema: Schema[Any, SchemaId] =
      Schema
        .scalarSchema[SchemaId]("SchemaId", Some("SchemaRegistry's Schema ID"), None, None, IntValue.IntNumber.apply)
  type SchemaId = SchemaId.Type

  object SchemaVersion extends Subtype[Int] with ExtendedSub[Int]:
    inline override def assertion: Assertion[Int] = Assertion.greaterThan(0)
    def fromJava(version: jl.Integer): SchemaVersion = wrap(version.asInstanceOf[Int])
    /**
     * Lazy, so the schema is built only when Caliban first derives a type that needs it.
     */
    implicit lazy val schema: Schema[Any, SchemaVersion] =
      Schema
        .scalarSchema[SchemaVersion]("SchemaVersion", Some("SchemaRegistry's Schema version"), None, None, IntValue.IntNumber.apply)
  type SchemaVersion = SchemaVersion.Type

}
