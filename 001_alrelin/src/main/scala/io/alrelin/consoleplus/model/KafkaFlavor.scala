package io.alrelin.consoleplus.model

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}

/**
 * Decrypted form of EncryptedKafkaFlavor: the provider a cluster runs on, with its API credentials
 * in clear.
 */
sealed trait KafkaFlavor

object KafkaFlavor:
  final case class Confluent(key: String, secret: String, confluentEnvironmentId: String, confluentClusterId: String)
      extends KafkaFlavor

  final case class Aiven(apiToken: String, project: String, serviceName: String) extends KafkaFlavor

  final case class Gateway(
      url: String,
      user: String,
      password: String,
      virtualCluster: String,
      ignoreUntrustedCertificate: Boolean = false
  ) extends KafkaFlavor

  implicit val codec: Codec[KafkaFlavor] = ConfiguredCodec.derived(using Configuration.default)
