/*
 * Models four alternative kinds of Amazon security settings as a sealed family, keeping secret
 * keys in encrypted value types, with one JSON codec covering every case.
 */
package io.alrelin.core.domain
package cluster

import io.circe.Codec
import io.circe.derivation._
import io.alrelin.core.domain.clusters.values._
import io.alrelin.core.domain.values._

sealed trait EncryptedAmazonSecurity

object EncryptedAmazonSecurity {
  final case class FromContext(
      profile: Option[AmazonProfile]
  ) extends EncryptedAmazonSecurity

  final case class FromRole(
      role: AmazonRoleArn
  ) extends EncryptedAmazonSecurity

  final case class Credentials(
      accessKeyId: AmazonAccessKeyId,
      secretKey: EncryptedAmazonSecretKey
  ) extends EncryptedAmazonSecurity

  final case class IAMAnywhere(
      trustAnchorArn: AmazonTrustAnchorArn,
      profileArn: AmazonProfileArn,
      roleArn: AmazonRoleArn,
      certificate: AmazonCertificate,
      privateKey: EncryptedAmazonPrivateKey
  ) extends EncryptedAmazonSecurity

  /**
   * Encoded objects carry a "type" field holding the case-class name, such as "FromRole", which
   * decoding uses to pick the case.
   */
  given Configuration                   = Configuration.default.withDefaults.withDiscriminator("type")
  /**
   * Derivation picks up the given Configuration above, so that given must stay in scope here.
   */
  implicit val codec: Codec[EncryptedAmazonSecurity] = ConfiguredCodec.derived
}
