/*
 * Describes a ksqlDB connection entry (URL, slug, display name, security settings, optional
 * headers and a certificate flag) and defines its refined and zio-prelude wrapper types with their
 * circe and tapir codecs. The entry itself holds no id. withId attaches one, and that id is either
 * derived from a cluster id and a position or drawn at random.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.api.{Refined, RefinedTypeOps}
import eu.timepit.refined.string.Url
import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import io.circe.refined._
import io.alrelin.common.circe._
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.utils.KafkaHttpHeaders
import io.alrelin.devtools.api.common.types.extensions._
import memeid4s.digest.Digestible.DigestibleStringImplementation
import memeid4s.{UUID => UUIDv5}
import sttp.tapir.codec.refined._
import sttp.tapir.generic.Configuration
import zio.prelude.Subtype
import zio.{Random, UIO}

import java.util.UUID

final case class KsqlDB(
  url: KsqlDB.KsqlDBUrl,
  slug: KsqlDB.KsqlDBSlug,
  name: KsqlDB.KsqlDBName,
  security: KsqlDBSecurity,
  headers: Option[KsqlDB.KsqlDBHeaders],
  ignoreUntrustedCertificate: Boolean
) {
  /**
   * Copies every field unchanged into a KsqlDBWithId and adds the given id.
   */
  def withId(id: KsqlDB.KsqlDBId): KsqlDBWithId =
    KsqlDBWithId(
      id = id,
      slug = slug,
      url = url,
      name = name,
      security = security,
      headers = headers,
      ignoreUntrustedCertificate = ignoreUntrustedCertificate
    )

}

object KsqlDB extends TapirCodecRefined {

  /**
   * This tapir schema configuration puts any sum-type discriminator under "type". The circe codec
   * below uses its own default configuration, separate from this one.
   */
  implicit val schemaConfig: Configuration = Configuration.default.withDiscriminator("type")
  implicit val codec: Codec[KsqlDB]     = ConfiguredCodec.derived[KsqlDB](using io.circe.derivation.Configuration.default)

  type KsqlDBUrl = String Refined Url
  object KsqlDBUrl extends RefinedTypeOps[KsqlDBUrl, String]

  object KsqlDBName extends Subtype[NonEmptyString] with Extended[NonEmptyString] {
    /**
     * Reuses the non-empty string codec, so decoding an empty name fails instead of producing a
     * value.
     */
    implicit val codec: Codec[KsqlDBName] = wrapAll(Codec(nonEmptyStringCodec))
  }
  type KsqlDBName = KsqlDBName.Type

  object KsqlDBSlug extends Subtype[NonEmptyString] with Extended[NonEmptyString] {
    implicit val codec: Codec[KsqlDBSlug] = wrapAll(Codec(nonEmptyStringCodec))
  }
  type KsqlDBSlug = KsqlDBSlug.Type

  object KsqlDBHeaders extends Subtype[String] with Extended[String] with KafkaHttpHeaders
  type KsqlDBHeaders = KsqlDBHeaders.Type

  object KsqlDBId extends Subtype[UUID] with Extended[UUID] {

    private val KsqlDBIdNamespace = UUID.fromString("ea7a863c-01f4-4466-a6b8-16e91ac5e9d5")

    // Deterministic name-based (V5) id derived from the cluster id and the index
    def fromClusterId(clusterId: ClusterId, index: Int): KsqlDBId.Type =
      // The hashed name is the cluster id, then "-kc-", then the index, under a fixed namespace.
      // The same pair always yields the same id, so entries within one cluster need distinct
      // indexes to get distinct ids.
      KsqlDBId.unsafe(
        UUIDv5
          .V5(
            UUIDv5.fromUUID(KsqlDBIdNamespace),
            s"$clusterId-kc-$index"
          )
          .asJava()
      )

    /**
     * Unlike fromClusterId, this gives a new, non-reproducible id on each run of the effect.
     */
    def random: UIO[KsqlDBId] =
      Random.nextUUID.map(wrap)
  }

  type KsqlDBId = KsqlDBId.Type
}
