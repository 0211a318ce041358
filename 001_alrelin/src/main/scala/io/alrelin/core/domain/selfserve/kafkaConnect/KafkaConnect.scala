/*
 * Shapes a Kafka Connect cluster into metadata and spec objects for JSON output, leaving null
 * fields out of both. It also converts between the domain security choice and a CLI form, in which
 * no security is an absent field rather than a case. fromKafkaConnectSecurity maps into the CLI
 * form and toKafkaConnectSecurity maps back. The two are inverses on the three authenticated
 * cases.
 */
package io.alrelin.core.domain.selfserve.kafkaConnect

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.refined.*
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectSecurity
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectName, KafkaConnectSlug, KafkaConnectUrl}
import io.alrelin.core.domain.clusters.values.ClusterSlug

final case class KafkaConnectMetadata(name: KafkaConnectSlug, cluster: ClusterSlug, labels: Option[Map[LabelKey, String]])

object KafkaConnectMetadata {
  // Absent fields are left out of the JSON rather than written as null.
  given Encoder.AsObject[KafkaConnectMetadata] =
    ConfiguredEncoder.derived[KafkaConnectMetadata](using Configuration.default).mapJsonObject(_.filter(!_._2.isNull))
}

final case class KafkaConnectSpec(
    displayName: KafkaConnectName,
    urls: KafkaConnectUrl,
    headers: Option[Map[String, String]],
    ignoreUntrustedCertificate: Option[Boolean],
    security: Option[KafkaConnectSpec.KafkaConnectSecurityForCli]
)

object KafkaConnectSpec {
  given Encoder.AsObject[KafkaConnectSpec] =
    // The filter works on top-level fields only. For example, ignoreUntrustedCertificate =
    // Some(false) is written as false, while None drops the key; headers and security behave the
    // same way.
    ConfiguredEncoder.derived[KafkaConnectSpec](using Configuration.default).mapJsonObject(_.filter(!_._2.isNull))

  /**
   * KafkaConnectSecurity as the CLI writes it; no security is an absent field, not a case.
   */
  sealed trait KafkaConnectSecurityForCli {
    /**
     * The match has no way to produce KafkaConnectNoSecurity. In the CLI form, no security is a
     * missing security field, not a value of this trait.
     */
    def toKafkaConnectSecurity: KafkaConnectSecurity = this match {
      case KafkaConnectSecurityForCli.BasicAuth(username, password) => KafkaConnectBasicAuth(username, password)
      case KafkaConnectSecurityForCli.BearerToken(token)            => KafkaConnectBearerToken(token)
      case KafkaConnectSecurityForCli.SSLAuth(key, chain)           => KafkaConnectSSLAuth(key, chain)
    }
  }

  object KafkaConnectSecurityForCli {
    final case class BasicAuth(username: NonEmptyString, password: String)          extends KafkaConnectSecurityForCli
    final case class BearerToken(token: NonEmptyString)                             extends KafkaConnectSecurityForCli
    final case class SSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends KafkaConnectSecurityForCli

    /**
     * KafkaConnectNoSecurity becomes None, which the spec encoder then leaves out. The other three
     * cases copy their fields across unchanged.
     */
    def fromKafkaConnectSecurity(security: KafkaConnectSecurity): Option[KafkaConnectSecurityForCli] = security match {
      case KafkaConnectNoSecurity                   => None
      case KafkaConnectBasicAuth(username, password) => Some(BasicAuth(username, password))
      case KafkaConnectBearerToken(token)            => Some(BearerToken(token))
      case KafkaConnectSSLAuth(key, chain)           => Some(SSLAuth(key, chain))
    }

    /**
     * Encode only: each case is tagged with its class name, e.g.
     * {"type":"BearerToken","token":"..."}.
     */
    given Encoder[KafkaConnectSecurityForCli] =
      ConfiguredEncoder.derived(using Configuration.default.withDiscriminator("type"))
  }
}
