/*
 * Models a cluster's schema registry as one of two cases. ConfluentLike is a Confluent-compatible
 * server with a URL, security, optional properties text and certificate leniency. Glue is an
 * Amazon registry with an optional name, a region and Amazon security. One circe codec tags the
 * case with a "type" field, and SchemaRegistryWithId pairs a registry with a UUID.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.api.{Refined, RefinedTypeOps}
import eu.timepit.refined.string.Url
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.refined.*
import io.alrelin.common.circe.{booleanCodec, stringCodec}
import io.alrelin.core.domain.clusters.values.{AmazonRegion, RegistryName}
import zio.prelude.Subtype

import java.util.UUID

/**
 * Decrypted form of EncryptedSchemaRegistry.
 */
sealed trait SchemaRegistry
object SchemaRegistry:
  object ConfluentLike:
    /**
     * The URL is refined, so decoding fails on text that does not parse as a URL.
     */
    type SchemaRegistryUrl = String Refined Url
    object SchemaRegistryUrl extends RefinedTypeOps[SchemaRegistryUrl, String]

    object SchemaRegistryProperties extends Subtype[String]:
      /**
       * Properties are written as a single plain JSON string, not as an object of keys.
       */
      implicit val codec: Codec[SchemaRegistryProperties] = wrapAll(Codec[String])

    type SchemaRegistryProperties = SchemaRegistryProperties.Type

  final case class ConfluentLike(
      url: ConfluentLike.SchemaRegistryUrl,
      security: ConfluentLikeSchemaRegistrySecurity,
      properties: Option[ConfluentLike.SchemaRegistryProperties],
      ignoreUntrustedCertificate: Boolean
  ) extends SchemaRegistry

  final case class Glue(registryName: Option[RegistryName], region: AmazonRegion, security: AmazonSecurity) extends SchemaRegistry

  /**
   * The discriminator value is the case class name, e.g. "Glue" or "ConfluentLike".
   */
  given Configuration                       = Configuration.default.withDefaults.withDiscriminator("type")
  implicit val codec: Codec[SchemaRegistry] = ConfiguredCodec.derived

final case class SchemaRegistryWithId(id: SchemaRegistryWithId.SchemaRegistryId, schemaRegistry: SchemaRegistry)

object SchemaRegistryWithId:
  type SchemaRegistryId = UUID
