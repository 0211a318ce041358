/*
 * Defines typed wrappers for a Kafka Connect instance's id, URL, slug, name and headers, each
 * paired with the codecs it needs for JSON (circe), HTTP endpoints (tapir) or GraphQL (caliban).
 * The wrappers are zio-prelude subtypes or refined types, so a wrapped value can still be used
 * wherever its base type is expected. Ids come either from a cluster id plus an index,
 * reproducibly, or from a random UUID.
 */
package io.alrelin.core.domain.cluster

import caliban.schema.Schema
import caliban.Value.StringValue
import eu.timepit.refined.api.{Refined, RefinedTypeOps}
import eu.timepit.refined.string.Url
import eu.timepit.refined.types.string.NonEmptyString
import io.circe.{Decoder, Encoder}
import io.circe.refined.*
import io.alrelin.common.circe.nonEmptyStringCodec
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.utils.KafkaHttpHeaders
import io.alrelin.devtools.api.common.types.extensions.{Extended, Unsafe}
import memeid4s.digest.Digestible.DigestibleStringImplementation
import memeid4s.v0_6_0.UUID as UUIDv5
import memeid4s.UUID
import sttp.tapir.CodecFormat.TextPlain
import sttp.tapir.codec.refined.{LowPriorityValidatorForPredicate, TapirCodecRefined}
import sttp.tapir.codec.zio.prelude.newtype.TapirNewtypeSupport
import sttp.tapir.{Codec, Validator}
import zio.{Random, UIO}
import zio.prelude.Subtype

import java.{util as ju}

/**
 * Mixing in the tapir refined traits puts their validators and codecs for refined types in scope
 * for every member below.
 */
object KafkaConnectValues extends LowPriorityValidatorForPredicate, TapirCodecRefined:

  object KafkaConnectId extends Subtype[ju.UUID], Unsafe, TapirNewtypeSupport[ju.UUID], Extended[ju.UUID]:
    /**
     * Every id from fromClusterId is hashed under this namespace, so changing it changes every
     * derived id for the same cluster and index.
     */
    private val KafkaConnectIdNamespace = ju.UUID.fromString("ea7a863c-01f4-4466-a6b8-16e91ac5e9d5")

    // Deterministic name-based (v5) id derived from the cluster id and the connect index
    def fromClusterId(clusterId: ClusterId, index: Int): KafkaConnectId = unsafe(
      UUIDv5
        .V5(UUID.fromUUID(KafkaConnectIdNamespace), s"$clusterId-kc-$index")
        .asJava()
    )

    /**
     * Exposes the id to GraphQL as a custom scalar rendered as its UUID string.
     */
    given schema: Schema[Any, KafkaConnectId] = Schema.scalarSchema[KafkaConnectId](
      "KafkaConnectId",
      Some("Kafka Connect ID"),
      None,
      None,
      id => StringValue(id.toString)
    )

    /**
     * Draws from ZIO's Random, so unlike fromClusterId the result cannot be reproduced from the
     * cluster.
     */
    def random: UIO[KafkaConnectId] = Random.nextUUID.map(KafkaConnectId(_))

  type KafkaConnectId = KafkaConnectId.Type

  object KafkaConnectUrl extends RefinedTypeOps[KafkaConnectUrl, String]:
    /**
     * Decoding fails on any string that does not satisfy the refined Url predicate, instead of
     * yielding a bad value.
     */
    implicit val codec: io.circe.Codec[KafkaConnectUrl] =
      io.circe.Codec.from(refinedDecoder, refinedEncoder)

  type KafkaConnectUrl = String Refined Url

  object KafkaConnectSlug extends Subtype[NonEmptyString], Unsafe, TapirNewtypeSupport[NonEmptyString], Extended[NonEmptyString]:
    /**
     * The validator checks the raw string before the mapping runs, so an empty string is rejected
     * as a validation error and unsafeFrom only ever sees non-empty input.
     */
    given Codec[String, Type, TextPlain] = Codec.string
      .mapValidate(Validator.nonEmptyString)(s => wrap(NonEmptyString.unsafeFrom(s)))(slug => unwrap(slug).value)

  type KafkaConnectSlug = KafkaConnectSlug.Type

  object KafkaConnectName extends Subtype[NonEmptyString], Unsafe, TapirNewtypeSupport[NonEmptyString], Extended[NonEmptyString]:
    /**
     * This is a plain val, not a given, so callers must reference it explicitly.
     */
    val codec: io.circe.Codec[KafkaConnectName] = wrapAll(io.circe.Codec[NonEmptyString])

  type KafkaConnectName = KafkaConnectName.Type

  object KafkaConnectHeaders extends Subtype[String], Unsafe, TapirNewtypeSupport[String], Extended[String], KafkaHttpHeaders

  type KafkaConnectHeaders = KafkaConnectHeaders.Type
