/*
 * Converts a Kafka Connect definition between three shapes: this flat case class, a metadata/spec
 * pair, and the domain KafkaConnect. The metadata/spec methods mirror each other, turning empty
 * labels and a false certificate flag into absent options and back into defaults. toKafkaConnect
 * drops the cluster slug, so fromKafkaConnect must be given it again. The given instances let
 * generic code use the metadata/spec conversion and tag audit entries as Kafka Connect resources.
 */
package io.alrelin.core.domain.selfserve.kafkaConnect

import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.*
import io.alrelin.core.domain.cluster.{KafkaConnect, KafkaConnectSecurity}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.kafkaConnect.KafkaConnectSpec.KafkaConnectSecurityForCli

final case class KafkaConnectForCli(
    name: KafkaConnectSlug,
    cluster: ClusterSlug,
    displayName: KafkaConnectName,
    url: KafkaConnectUrl,
    headers: Option[Map[String, String]],
    ignoreUntrustedCertificate: Boolean,
    security: KafkaConnectSecurity,
    labels: Map[LabelKey, String]
) {
  /**
   * Example: empty labels and ignoreUntrustedCertificate = false produce labels = None and
   * ignoreUntrustedCertificate = None, which fromMetadataAndSpec turns back into Map.empty and
   * false.
   */
  def toMetadataAndSpec: (KafkaConnectMetadata, KafkaConnectSpec) = {
    val metadata = KafkaConnectMetadata(
      name = name,
      cluster = cluster,
      labels = Option.when(labels.nonEmpty)(labels)
    )

    metadata -> KafkaConnectSpec(
      displayName = displayName,
      urls = url,
      headers = headers,
      ignoreUntrustedCertificate = Option.when(ignoreUntrustedCertificate)(ignoreUntrustedCertificate),
      security = KafkaConnectSecurityForCli.fromKafkaConnectSecurity(security)
    )
  }

  /**
   * Arguments are positional: name fills KafkaConnect's first slot and displayName its third,
   * matching fromKafkaConnect reading slug and name back. A Some of an empty header map becomes
   * None, so that case does not round-trip.
   */
  def toKafkaConnect: KafkaConnect =
    KafkaConnect(
      name,
      url,
      displayName,
      security,
      headers.filterNot(_.isEmpty).map(KafkaConnectHeaders.fromMap),
      ignoreUntrustedCertificate,
      labels
    )
}

object KafkaConnectForCli {

  given ToMetadataAndSpec[KafkaConnectForCli] = ToMetadataAndSpec.instance(_.toMetadataAndSpec)

  given AuditLogResourceResolver[KafkaConnectForCli] = AuditLogResourceResolver.instance(AuditLogResourceType.KafkaConnect)

  /**
   * A missing security block falls back to KafkaConnectNoSecurity.
   */
  def fromMetadataAndSpec(metadata: KafkaConnectMetadata, spec: KafkaConnectSpec): KafkaConnectForCli =
    KafkaConnectForCli(
      metadata.name,
      metadata.cluster,
      spec.displayName,
      spec.urls,
      spec.headers,
      spec.ignoreUntrustedCertificate.getOrElse(false),
      spec.security.map(_.toKafkaConnectSecurity).getOrElse(KafkaConnectSecurity.KafkaConnectNoSecurity),
      metadata.labels.getOrElse(Map.empty)
    )

  /**
   * toKafkaConnect passes no cluster to KafkaConnect, so the caller must supply the cluster slug
   * here.
   */
  def fromKafkaConnect(clusterSlug: ClusterSlug, kafkaConnect: KafkaConnect): KafkaConnectForCli =
    KafkaConnectForCli(
      kafkaConnect.slug,
      clusterSlug,
      kafkaConnect.name,
      kafkaConnect.url,
      kafkaConnect.headers.map(h => KafkaConnectHeaders.headersMap(h)),
      kafkaConnect.ignoreUntrustedCertificate,
      kafkaConnect.security,
      kafkaConnect.labels
    )
}
