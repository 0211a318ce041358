/*
 * Holds what is needed to reach a broker: bootstrap servers, optional properties, PEM certificates
 * and key, and Amazon security settings.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.AmazonSecurity
import io.alrelin.core.domain.clusters.values.{BootstrapServers, KafkaAccessCertPem, KafkaAccessKeyPem, KafkaServerCaPem, Properties}

/**
 * Only bootstrapServers is required; every other field defaults to empty or false.
 */
final case class BrokerConnectionParams(
    bootstrapServers: BootstrapServers,
    properties: Option[Properties] = None,
    ignoreUntrustedCertificate: Boolean = false,
    serverCa: List[KafkaServerCaPem] = List.empty,
    accessCert: Option[KafkaAccessCertPem] = Option.empty,
    accessKey: Option[KafkaAccessKeyPem] = Option.empty,
    amazonSecurity: Option[AmazonSecurity] = Option.empty
)
