/*
 * Describes a ksqlDB server known by its id: its URL, its name, how to authenticate, optional
 * extra headers and whether to accept untrusted certificates. Its security choice has a circe
 * codec that tags each case with a "type" field.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.common.circe.{nonEmptyStringCodec, stringCodec}
import KsqlDB.{KsqlDBHeaders, KsqlDBId, KsqlDBName, KsqlDBSlug, KsqlDBUrl}

final case class KsqlDBWithId(
    id: KsqlDBId,
    slug: KsqlDBSlug,
    url: KsqlDBUrl,
    name: KsqlDBName,
    security: KsqlDBSecurity,
    headers: Option[KsqlDBHeaders],
    ignoreUntrustedCertificate: Boolean
)

/**
 * Decrypted form of EncryptedKsqlDBSecurity.
 */
sealed trait KsqlDBSecurity

object KsqlDBSecurity {
  case object KsqlDBNoSecurity                                                          extends KsqlDBSecurity
  final case class KsqlDBBasicAuth(username: NonEmptyString, password: String)          extends KsqlDBSecurity
  final case class KsqlDBBearerToken(token: NonEmptyString)                             extends KsqlDBSecurity
  final case class KsqlDBSSLAuth(key: NonEmptyString, certificateChain: NonEmptyString) extends KsqlDBSecurity

  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")

  /**
   * The explicit type argument derives for the sealed trait, so all four cases are covered; e.g.
   * the object is written as {"type":"KsqlDBNoSecurity"}.
   */
  implicit val codec: Codec[KsqlDBSecurity] = ConfiguredCodec.derived[KsqlDBSecurity]
}
