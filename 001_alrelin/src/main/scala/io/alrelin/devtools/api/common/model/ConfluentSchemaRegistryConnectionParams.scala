/*
 * Pairs a Confluent-like schema registry with a list of server CA certificates, exposing the
 * registry's own settings as top-level fields.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.{ConfluentLikeSchemaRegistrySecurity, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem

final case class ConfluentSchemaRegistryConnectionParams(
    inner: SchemaRegistry.ConfluentLike,
    certificates: List[KafkaServerCaPem]
) {
  /**
   * These vals are copied from inner at construction, so callers read them without reaching into
   * the wrapped registry.
   */
  val url: SchemaRegistry.ConfluentLike.SchemaRegistryUrl   = inner.url
  val properties: Option[SchemaRegistry.ConfluentLike.SchemaRegistryProperties] =
    inner.properties
  val ignoreUntrustedCertificate: Boolean                      = inner.ignoreUntrustedCertificate
  val security: ConfluentLikeSchemaRegistrySecurity            = inner.security
}
