/*
 * Models the provider-specific settings for a Kafka cluster as three case classes under one sealed
 * trait, with secrets typed as EncryptedString. Each case class has its own derived circe codec,
 * and a codec for the trait reads and writes any variant as JSON.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.core.service.crypto.types.EncryptedString
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}

/**
 * Sealed, so the trait's derived codec covers exactly the three variants below.
 */
sealed trait EncryptedKafkaFlavor

object EncryptedKafkaFlavor:
  final case class Confluent(
      key: String,
      secret: EncryptedString,
      confluentEnvironmentId: String,
      confluentClusterId: String
  ) extends EncryptedKafkaFlavor

  object Confluent:
    implicit val codec: Codec[Confluent] = ConfiguredCodec.derived(using Configuration.default)

  final case class Aiven(
      apiToken: EncryptedString,
      project: String,
      serviceName: String
  ) extends EncryptedKafkaFlavor

  object Aiven:
    implicit val codec: Codec[Aiven] = ConfiguredCodec.derived(using Configuration.default)

  final case class Gateway(
      url: String,
      user: String,
      password: EncryptedString,
      virtualCluster: String,
      ignoreUntrustedCertificate: Boolean = false
  ) extends EncryptedKafkaFlavor

  object Gateway:
    implicit val codec: Codec[Gateway] = ConfiguredCodec.derived(using Configuration.default)

  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")

  /**
   * With circe's default configuration, each variant is wrapped in an object keyed by its class
   * name, such as {"Aiven": {...}}.
   */
  implicit val codec: Codec[EncryptedKafkaFlavor] = ConfiguredCodec.derived(using Configuration.default)
