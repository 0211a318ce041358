/*
 * Bundles what is needed to reach a Kafka Connect endpoint: URL, security setting, optional
 * headers, an untrusted-certificate flag and CA certificates.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectHeaders, KafkaConnectUrl}
import io.alrelin.core.domain.cluster.KafkaConnectSecurity
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem

/**
 * As a case class, equality and copy use all five fields; absent headers are None, while no CA
 * certificates is an empty list.
 */
final case class KafkaConnectConnectionParams(
    url: KafkaConnectUrl,
    security: KafkaConnectSecurity,
    headers: Option[KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean,
    serverCa: List[KafkaServerCaPem]
)
