/*
 * Supplies implicit Caliban `Schema` instances (how values are written out) and `ArgBuilder`
 * instances (how GraphQL input is decoded) for shared domain and library types. Output instances
 * mostly reuse a built-in scalar or list schema through `contramap`. Input instances map or
 * `flatMap` a built-in `ArgBuilder` and report bad input as a `Left(ExecutionError)`.
 * `NonEmptyList`, `NonEmptySet` and `SortedSet` appear in GraphQL as plain lists, and the
 * non-empty builders reject an empty list.
 */
package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.Value.IntValue.{BigIntNumber, IntNumber, LongNumber}
import caliban.schema.{ArgBuilder, Schema}
import caliban.{CalibanError, InputValue}
import eu.timepit.refined.types
import io.circe.JsonObject
import io.circe.parser.parse
import io.circe.syntax.EncoderOps
import io.alrelin.common.utils.PageRequest
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsScriptCode, JsScriptName}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.LanguageExtensions.catchAllBoth
import io.alrelin.devtools.api.common.types.extensions.*
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.serde.domain.MaskedField
import memeid4s.UUID
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.{Duration, Tag}

import java.time.ZoneId
import scala.collection.immutable.SortedSet

// add schema and argbuilder for types needed in every service
// be careful about imports
object CommonCalibanSchema {

  /**
   * Organization ids are written as a GraphQL Int holding the unwrapped value; no input builder is
   * defined for them here.
   */
  implicit lazy val organizationIdSchema: Schema[Any, OrganizationId]       = Schema.intSchema.contramap(OrganizationId.unwrap)
  implicit lazy val pageRequestSchema: Schema[Any, PageRequest]             = Schema.gen
  implicit lazy val pageRequestArgBuilder: ArgBuilder[PageRequest]          = ArgBuilder.gen
  implicit lazy val memeidUUIDSchema: Schema[Any, UUID]                     = Schema.uuidSchema.contramap(_.asJava())
  implicit lazy val memeidUUIDBuildArg: ArgBuilder[UUID]                    = ArgBuilder.uuid.map(juuid => UUID.fromUUID(juuid))
  implicit lazy val maskedFieldSchema: Schema[Any, MaskedField]             = Schema.gen
  /**
   * `identity` compiles here only because a `ClusterId` can be used where the java UUID expected
   * by `uuidSchema` is required.
   */
  implicit lazy val clusterIdSchema: Schema[Any, ClusterId]                 = Schema.uuidSchema.contramap(identity)
  implicit lazy val clusterIdArgBuilder: ArgBuilder[ClusterId]              = ArgBuilder.uuid.map(ClusterId.wrap(_))
  implicit lazy val refinedNonEmptyStringSchema: Schema[Any, types.all.NonEmptyString] = Schema.stringSchema.contramap(_.value)
  implicit lazy val nonEmptyStringSchema: Schema[Any, NonEmptyString]       = NonEmptyString.unsafeAll(Schema.stringSchema)

  /**
   * Validation goes through `NonEmptyString.make`, and all its error messages are joined with
   * spaces into one `ExecutionError`.
   */
  implicit lazy val nonEmptyStringArgBuilder: ArgBuilder[NonEmptyString] =
    ArgBuilder.string.flatMap { string =>
      NonEmptyString
        .make(string)
        .toEitherWith(error => ExecutionError(error.toChunk.mkString(" ")))
    }
  implicit lazy val JsScriptNameArgBuilder: ArgBuilder[JsScriptName] = JsScriptName.argBuilder
  implicit lazy val JsScriptNameSchema: Schema[Any, JsScriptName]    = JsScriptName.schema
  implicit lazy val JsScriptCodeArgBuilder: ArgBuilder[JsScriptCode] = JsScriptCode.argBuilder
  implicit lazy val JsScriptCodeSchema: Schema[Any, JsScriptCode]    = JsScriptCode.schema
  implicit lazy val zoneIdSchema: Schema[Any, ZoneId]                = Schema.stringSchema.contramap(_.getId)

  /**
   * `ZoneId.of` throws on ids it does not know, such as "Mars/Base". That exception is turned into
   * an `ExecutionError` that keeps it as the inner cause.
   */
  implicit lazy val zoneIdArgBuilder: ArgBuilder[ZoneId] = ArgBuilder.string.flatMap(zone =>
    Either.catchAllBoth(e => ExecutionError(s"Can't decode ZoneId ${zone}", innerThrowable = Some(e)))(ZoneId.of(zone))
  )

  implicit def nelSchema[A](implicit schema: Schema[Any, A]): Schema[Any, NonEmptyList[A]] =
    Schema.listSchema[Any, A].contramap(a => a.toCons.toList)

  implicit lazy val jsonObjectSchema: Schema[Any, JsonObject] =
    caliban.interop.circe.json.jsonSchema.contramap(_.asJson)

  /**
   * The input must be a JSON string containing serialized object text. For "{\"a\":1}" the string
   * is parsed and yields a `JsonObject`. "[1]" fails at `asObject`, and a raw JSON object fails at
   * `as[String]`. Every failure becomes the same `ExecutionError`, with the underlying cause
   * attached.
   */
  implicit lazy val jsonObjectArgBuilder: ArgBuilder[JsonObject] =
    caliban.interop.circe.json.jsonArgBuilder.flatMap { json =>
      json.as[String].flatMap(parse).flatMap { parsed =>
        parsed.asObject.toRight(new RuntimeException(s"Can't build a JSON object from ${parsed}"))
      } fold (
        err => Left(ExecutionError("Error while building a JSON object", innerThrowable = Some(err))),
        obj => Right(obj)
      )
    }

  /**
   * Exposed as a custom scalar carrying whole milliseconds, so any precision below a millisecond
   * is dropped: 1500 microseconds is written as 1.
   */
  implicit lazy val durationSchema: Schema[Any, Duration] =
    Schema.scalarSchema[Duration](
      "Duration",
      Some("Duration in milliseconds. Can't be inferior to zero"),
      None,
      None,
      d => LongNumber(d.toMillis)
    )

  /**
   * Zero is accepted, and any negative long is rejected.
   */
  implicit lazy val durationArgBuilder: ArgBuilder[Duration] = ArgBuilder.long.flatMap {
    case long if long >= 0 => Right(Duration.fromMillis(long))
    case other             => Left(ExecutionError(s"Can't build a duration from input ${other}"))
  }

  /**
   * Gives the short type name used in the error messages below, so they read like
   * `NonEmptyList[String]`.
   */
  private def simpleTypeName[A](implicit tag: Tag[A]): String = tag.tag.shortName

  implicit def nelArgBuilder[A: ArgBuilder: Tag]: ArgBuilder[NonEmptyList[A]] =
    ArgBuilder.list[A].flatMap {
      // A non-empty Scala `List` is always a `::`, so only `Nil` reaches the error branch.
      case cons: ::[A] => Right(NonEmptyList.fromCons(cons))
      case _           => Left(ExecutionError(s"Can't build a NonEmptyList[${simpleTypeName[A]}] from an empty list"))
    }

  implicit def nesSchema[A](implicit schema: Schema[Any, A]): Schema[Any, NonEmptySet[A]] =
    // The list follows the set's iteration order. On input, duplicate elements collapse because
    // the result is a set.
    Schema.listSchema[Any, A].contramap(s => s.toSet.toList)

  implicit def nesArgBuilder[A: ArgBuilder: Tag]: ArgBuilder[NonEmptySet[A]] =
    ArgBuilder.list[A].flatMap {
      case head :: tail => Right(NonEmptySet.fromIterable(head, tail))
      case _ => Left(ExecutionError(s"Can't build a NonEmptySet[${simpleTypeName[A]}] from an empty list"))
    }

  /**
   * Bytes are widened to a GraphQL Int on output.
   */
  implicit lazy val byteSchema: Schema[Any, Byte] = Schema.intSchema.contramap(_.toInt)

  implicit lazy val byteArgBuilder: ArgBuilder[Byte] = new ArgBuilder[Byte] {
    override def build(input: InputValue): Either[CalibanError.ExecutionError, Byte] =
      input match {
        // Each numeric form is range-checked against -128..127 before narrowing, so `toByte`
        // cannot wrap: 200 is rejected instead of becoming -56. Floats, strings and other inputs
        // fall through to the error case.
        case IntNumber(value) if value >= Byte.MinValue && value <= Byte.MaxValue =>
          Right(value.toByte)
        case LongNumber(value) if value >= Byte.MinValue && value <= Byte.MaxValue =>
          Right(value.toByte)
        case BigIntNumber(value) if value >= Byte.MinValue && value <= Byte.MaxValue =>
          Right(value.toByte)
        case other => Left(ExecutionError(s"Can't build a Byte from input ${other}"))
      }
  }

  /**
   * The output list follows the set's own ordering; no input builder is defined for `SortedSet`.
   */
  implicit def sortedSetSchema[A](implicit schema: Schema[Any, A]): Schema[Any, SortedSet[A]] =
    Schema.listSchema[Any, A].contramap(_.toList)
}
