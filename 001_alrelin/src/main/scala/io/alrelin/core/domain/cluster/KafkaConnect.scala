/*
 * Holds a Kafka Connect cluster's settings, in one shape without its stored id and in another with
 * it, and lists the four ways to authenticate against it. These are plain data: nothing here
 * encodes them or converts between them.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectHeaders, KafkaConnectId, KafkaConnectName, KafkaConnectSlug, KafkaConnectUrl}

final case class KafkaConnect(
    slug: KafkaConnectSlug,
    url: KafkaConnectUrl,
    name: KafkaConnectName,
    security: KafkaConnectSecurity,
    headers: Option[KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
)

/**
 * Has the same fields in the same order as KafkaConnect, plus id in front; the two are separate
 * types, so a change to one does not reach the other.
 */
final case class KafkaConnectWithId(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    url: KafkaConnectUrl,
    name: KafkaConnectName,
    security: KafkaConnectSecurity,
    headers: Option[KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
)

/**
 * Decrypted form of EncryptedKafkaConnectSecurity.
 */
sealed trait KafkaConnectSecurity

object KafkaConnectSecurity {
  case object KafkaConnectNoSecurity                                                          extends KafkaConnectSecurity
  /**
   * Only the password may be empty; the username, token, key and chain are refined NonEmptyString
   * values, so empty text is rejected when they are refined.
   */
  final case class KafkaConnectBasicAuth(username: NonEmptyString, password: String)          extends KafkaConnectSecurity
  final case class KafkaConnectBearerToken(token: NonEmptyString)                             extends KafkaConnectSecurity
  final case class KafkaConnectSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends KafkaConnectSecurity
}
