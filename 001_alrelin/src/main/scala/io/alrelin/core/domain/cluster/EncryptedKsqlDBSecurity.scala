/*
 * Closed set of ksqlDB security settings (none, basic auth, bearer token, SSL key with certificate
 * chain), with a derived circe codec that reads and writes each case as a JSON object tagged with
 * its case name.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.common.circe.{nonEmptyStringCodec, stringCodec}

sealed trait EncryptedKsqlDBSecurity

object EncryptedKsqlDBSecurity {
  case object KsqlDBNoSecurity extends EncryptedKsqlDBSecurity

  /**
   * Only the password may be empty, because the other string fields are NonEmptyString and
   * decoding an empty value fails.
   */
  final case class KsqlDBBasicAuth(username: NonEmptyString, password: String) extends EncryptedKsqlDBSecurity

  final case class KsqlDBBearerToken(token: NonEmptyString) extends EncryptedKsqlDBSecurity

  final case class KsqlDBSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends EncryptedKsqlDBSecurity

  /**
   * The "type" field holds the case name, for example "KsqlDBBearerToken".
   */
  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")

  implicit val codec: Codec[EncryptedKsqlDBSecurity] = ConfiguredCodec.derived[EncryptedKsqlDBSecurity]
}
