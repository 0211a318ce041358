/*
 * Holds a stored Kafka Connect entry with its id, plus the security variants it can carry.
 * withoutId copies every field except the id into an EncryptedKafkaConnect. The security variants
 * share one circe codec, derived from the configuration given in their companion.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.refined.*
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.{
  KafkaConnectHeaders,
  KafkaConnectId,
  KafkaConnectName,
  KafkaConnectSlug,
  KafkaConnectUrl
}

final case class EncryptedKafkaConnectWithId(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    url: KafkaConnectUrl,
    name: KafkaConnectName,
    security: EncryptedKafkaConnectSecurity,
    headers: Option[KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
) {
  /**
   * Only the id is dropped and the other seven fields pass through unchanged, so a field added to
   * either class must be added here too.
   */
  def withoutId: EncryptedKafkaConnect =
    EncryptedKafkaConnect(
      slug = slug,
      url = url,
      name = name,
      security = security,
      headers = headers,
      ignoreUntrustedCertificate = ignoreUntrustedCertificate,
      labels = labels
    )
}

sealed trait EncryptedKafkaConnectSecurity

object EncryptedKafkaConnectSecurity {
  // The variant is written to and read from a "type" field in the JSON.
  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")

  case object KafkaConnectNoSecurity                                               extends EncryptedKafkaConnectSecurity
  /**
   * Username must be non-empty, but password is a plain String, so decoding accepts an empty
   * password.
   */
  final case class KafkaConnectBasicAuth(username: NonEmptyString, password: String)    extends EncryptedKafkaConnectSecurity
  final case class KafkaConnectBearerToken(token: NonEmptyString)                       extends EncryptedKafkaConnectSecurity
  final case class KafkaConnectSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString)
      extends EncryptedKafkaConnectSecurity

  /**
   * The codec is derived once for the whole sealed trait, so each variant is written with its
   * unchanged case name, such as KafkaConnectBasicAuth, as the discriminator value.
   */
  implicit val codec: Codec[EncryptedKafkaConnectSecurity] = ConfiguredCodec.derived
}
