/*
 * Models the four ways an Amazon connection can authenticate: ambient context with an optional
 * profile, an assumed role, an access key pair, or IAM Roles Anywhere with a certificate and
 * private key. One circe codec covers all four cases.
 */
package io.alrelin.core.domain
package cluster

import io.circe.Codec
import io.circe.derivation._
import io.alrelin.core.domain.clusters.values._

/**
 * Decrypted form of EncryptedAmazonSecurity: the secret key and the private key are in clear.
 */
sealed trait AmazonSecurity

object AmazonSecurity {
  final case class FromContext(profile: Option[AmazonProfile]) extends AmazonSecurity

  final case class FromRole(role: AmazonRoleArn) extends AmazonSecurity

  final case class Credentials(accessKeyId: AmazonAccessKeyId, secretKey: AmazonSecretKey) extends AmazonSecurity

  final case class IAMAnywhere(
      trustAnchorArn: AmazonTrustAnchorArn,
      profileArn: AmazonProfileArn,
      roleArn: AmazonRoleArn,
      certificate: AmazonCertificate,
      privateKey: AmazonPrivateKey
  ) extends AmazonSecurity

  /**
   * Each case is written with a "type" field that holds its class name, e.g.
   * {"type":"FromRole","role":...}.
   */
  given Configuration                        = Configuration.default.withDefaults.withDiscriminator("type")
  implicit val codec: Codec[AmazonSecurity] = ConfiguredCodec.derived
}
