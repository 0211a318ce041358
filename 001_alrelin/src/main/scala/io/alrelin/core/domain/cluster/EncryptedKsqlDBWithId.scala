/*
 * Holds a ksqlDB connection's id with its encrypted security settings, and withoutId gives the
 * same settings without the id.
 */
package io.alrelin.core.domain.cluster

import KsqlDB.{KsqlDBHeaders, KsqlDBId, KsqlDBName, KsqlDBSlug, KsqlDBUrl}

final case class EncryptedKsqlDBWithId(
    id: KsqlDBId,
    slug: KsqlDBSlug,
    url: KsqlDBUrl,
    name: KsqlDBName,
    security: EncryptedKsqlDBSecurity,
    headers: Option[KsqlDBHeaders],
    ignoreUntrustedCertificate: Boolean
) {
  def withoutId: EncryptedKsqlDB =
    // Arguments go by position with url before slug, the reverse of this class's field order.
    EncryptedKsqlDB(url, slug, name, security, headers, ignoreUntrustedCertificate)
}
