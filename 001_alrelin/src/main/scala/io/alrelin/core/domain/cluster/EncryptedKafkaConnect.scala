/*
 * Carries Kafka Connect and ksqlDB connection settings before an id is assigned, holding security
 * in its encrypted type. Each withId builds the matching WithId record by copying every field and
 * adding the given id.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.core.domain.catalog.LabelKey

final case class EncryptedKafkaConnect(
    slug: KafkaConnectValues.KafkaConnectSlug,
    url: KafkaConnectValues.KafkaConnectUrl,
    name: KafkaConnectValues.KafkaConnectName,
    security: EncryptedKafkaConnectSecurity,
    headers: Option[KafkaConnectValues.KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean,
    labels: Map[LabelKey, String]
) {
  /**
   * All fields are passed on unchanged, so a field added to this class must be added here too.
   */
  def withId(id: KafkaConnectValues.KafkaConnectId): EncryptedKafkaConnectWithId = EncryptedKafkaConnectWithId(
    id = id,
    slug = this.slug,
    url = this.url,
    name = this.name,
    security = this.security,
    headers = this.headers,
    ignoreUntrustedCertificate = this.ignoreUntrustedCertificate,
    labels = this.labels
  )
}

/**
 * Unlike the Kafka Connect record, this one has no labels, so its WithId copy carries none.
 */
final case class EncryptedKsqlDB(
    url: KsqlDB.KsqlDBUrl,
    slug: KsqlDB.KsqlDBSlug,
    name: KsqlDB.KsqlDBName,
    security: EncryptedKsqlDBSecurity,
    headers: Option[KsqlDB.KsqlDBHeaders],
    ignoreUntrustedCertificate: Boolean
) {

  def withId(id: KsqlDB.KsqlDBId): EncryptedKsqlDBWithId = EncryptedKsqlDBWithId(
    id = id,
    url = this.url,
    slug = this.slug,
    name = this.name,
    security = this.security,
    headers = this.headers,
    ignoreUntrustedCertificate = this.ignoreUntrustedCertificate
  )

}
