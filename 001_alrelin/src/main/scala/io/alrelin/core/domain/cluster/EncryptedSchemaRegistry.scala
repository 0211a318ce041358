/*
 * Models a schema registry connection with its security settings held in encrypted types, either
 * Confluent-style or Glue, and gives the sealed hierarchy one JSON codec.
 */
package io.alrelin.core.domain.cluster

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.refined.*
import io.alrelin.common.circe.{booleanCodec, stringCodec}
import io.alrelin.core.domain.clusters.values.{AmazonRegion, RegistryName}
import zio.prelude.Subtype

sealed trait EncryptedSchemaRegistry
object EncryptedSchemaRegistry:
  object ConfluentLike:
    object EncryptedSchemaRegistryProperties extends Subtype[String]:
      /**
       * Wrapping the String codec makes the properties read and write as a plain JSON string with
       * no wrapper object.
       */
      implicit val codec: Codec[EncryptedSchemaRegistryProperties] = wrapAll(Codec[String])

    type EncryptedSchemaRegistryProperties = EncryptedSchemaRegistryProperties.Type

  final case class ConfluentLike(
      url: SchemaRegistry.ConfluentLike.SchemaRegistryUrl,
      security: EncryptedConfluentLikeSchemaRegistrySecurity,
      properties: Option[ConfluentLike.EncryptedSchemaRegistryProperties],
      ignoreUntrustedCertificate: Boolean
  ) extends EncryptedSchemaRegistry

  final case class Glue(registryName: Option[RegistryName], region: AmazonRegion, security: EncryptedAmazonSecurity)
      extends EncryptedSchemaRegistry

  // Subtypes are told apart by a "type" field in the JSON
  given Configuration                                = Configuration.default.withDefaults.withDiscriminator("type")
  /**
   * Derivation depends on the given Configuration above being in scope, so each subtype is written
   * as its own fields plus a type field holding its name, such as ConfluentLike.
   */
  implicit val codec: Codec[EncryptedSchemaRegistry] = ConfiguredCodec.derived
