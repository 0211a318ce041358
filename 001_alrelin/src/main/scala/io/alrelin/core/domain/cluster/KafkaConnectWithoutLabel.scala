/*
 * Holds a Kafka Connect cluster's slug, URL, name, security, optional headers and certificate flag
 * without labels; withLabels turns it into a KafkaConnect.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectHeaders, KafkaConnectName, KafkaConnectSlug, KafkaConnectUrl}

final case class KafkaConnectWithoutLabel(slug: KafkaConnectSlug, url: KafkaConnectUrl, name:KafkaConnectName, security: KafkaConnectSecurity, headers : Option[KafkaConnectHeaders], ignoreUntrustedCertificate: Boolean) {
    /**
     * Every field is copied unchanged and the given map becomes the labels, so an empty map yields
     * a KafkaConnect with no labels.
     */
    def withLabels(labels: Map[LabelKey, String]): KafkaConnect =
        KafkaConnect(slug = slug, url=url, name=name, security=security, headers=headers,
            ignoreUntrustedCertificate = ignoreUntrustedCertificate, labels=labels)
}
