/*
 * Lists how a client of a Confluent-compatible schema registry authenticates: no security, a
 * username and password, a bearer token, or a TLS key with its certificate chain. The circe codec
 * tags each case with a "type" field.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.refined.*

/**
 * Decrypted form of EncryptedConfluentLikeSchemaRegistrySecurity.
 */
sealed trait ConfluentLikeSchemaRegistrySecurity

object ConfluentLikeSchemaRegistrySecurity {
  case object NoSecurity                                                          extends ConfluentLikeSchemaRegistrySecurity
  /**
   * Only the password may be empty. The username, token, key and chain are refined NonEmptyString
   * values, and decoding fails when any of them is empty.
   */
  final case class BasicAuth(username: NonEmptyString, password: String)          extends ConfluentLikeSchemaRegistrySecurity
  final case class BearerToken(token: NonEmptyString)                             extends ConfluentLikeSchemaRegistrySecurity
  final case class SSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends ConfluentLikeSchemaRegistrySecurity

  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")

  implicit val codec: Codec[ConfluentLikeSchemaRegistrySecurity] = ConfiguredCodec.derived
}
