/*
 * Models the security options for a Confluent-like schema registry connection as a closed set of
 * cases, and derives one circe JSON codec that encodes and decodes every case through a shared
 * "type" field.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.refined.*

sealed trait EncryptedConfluentLikeSchemaRegistrySecurity

object EncryptedConfluentLikeSchemaRegistrySecurity {
  case object NoSecurity                                                                      extends EncryptedConfluentLikeSchemaRegistrySecurity
  /**
   * Only the username is refined to be non-empty; the password is a plain String, so an empty
   * password still decodes.
   */
  final case class BasicAuth(username: NonEmptyString, password: String)                      extends EncryptedConfluentLikeSchemaRegistrySecurity
  final case class BearerToken(token: NonEmptyString)                                         extends EncryptedConfluentLikeSchemaRegistrySecurity
  final case class SSLAuth(key: NonEmptyString, certificateChain: NonEmptyString)             extends EncryptedConfluentLikeSchemaRegistrySecurity

  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")

  implicit val encryptedConfluentLikeSchemaRegistrySecurityCodec: Codec[EncryptedConfluentLikeSchemaRegistrySecurity] = ConfiguredCodec.derived
}
