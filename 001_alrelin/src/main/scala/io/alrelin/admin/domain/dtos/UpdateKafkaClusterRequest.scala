/*
 * Defines the admin request for updating a Kafka cluster, along with a two-state wrapper that
 * tells the update either to replace a field or to leave the stored value alone. The wrapper's
 * ForEach instance lets effectful steps such as validation run over a Modify value, while
 * KeepPrevious passes through untouched.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.admin.domain.dtos.UpdateKafkaClusterRequest.ModifyOrKeepPrevious
import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.EncryptedAmazonSecurity
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster.{EncryptedClusterProperties, EncryptedKafkaAccessKeyPem}
import io.alrelin.core.domain.cluster.EncryptedKafkaConnectWithId
import io.alrelin.core.domain.cluster.EncryptedKafkaFlavor
import io.alrelin.core.domain.cluster.EncryptedKsqlDBWithId
import io.alrelin.core.domain.cluster.EncryptedSchemaRegistry
import io.alrelin.core.domain.cluster.Monitoring
import io.alrelin.core.domain.clusters.values.BootstrapServers
import io.alrelin.core.domain.clusters.values.ClusterName
import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.core.domain.clusters.values.Icon
import io.alrelin.core.domain.clusters.values.KafkaAccessCertPem
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import zio.prelude.ForEach

/**
 * Labels, ksqlDBs, kafkaConnects and isIndexingEnabled use ModifyOrKeepPrevious, so KeepPrevious
 * is a separate case from Modify(Set.empty) or Modify(Map.empty), which carry an empty replacement
 * value.
 */
final case class UpdateKafkaClusterRequest(
    clusterId: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[EncryptedClusterProperties],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[EncryptedSchemaRegistry],
    kafkaConnects: ModifyOrKeepPrevious[Set[EncryptedKafkaConnectWithId]],
    ignoreUntrustedCertificate: Boolean,
    accessCert: Option[KafkaAccessCertPem],
    accessKey: Option[EncryptedKafkaAccessKeyPem],
    monitoring: SubConfiguration[Monitoring],
    amazonSecurity: Option[EncryptedAmazonSecurity],
    isIndexingEnabled: ModifyOrKeepPrevious[Boolean],
    kafkaFlavor: Option[EncryptedKafkaFlavor],
    ksqlDBs: ModifyOrKeepPrevious[Set[EncryptedKsqlDBWithId]],
    labels: ModifyOrKeepPrevious[Map[LabelKey, String]]
)

object UpdateKafkaClusterRequest:
  // An update either replaces a field with a new value or keeps the stored one
  enum ModifyOrKeepPrevious[+T]:
    // The self alias lets map pattern-match on the current case.
    self =>
    /**
     * KeepPrevious comes back unchanged without calling f; for example, Modify(2).map(_ + 1) gives
     * Modify(3).
     */
    def map[U](f: T => U): ModifyOrKeepPrevious[U] =
      self match
        case KeepPrevious     => KeepPrevious
        case Modify(newValue) => Modify(f(newValue))

    /**
     * Because T is covariant and this case extends ModifyOrKeepPrevious[Nothing], the single
     * KeepPrevious value fits any ModifyOrKeepPrevious[T].
     */
    case KeepPrevious                        extends ModifyOrKeepPrevious[Nothing]
    case Modify[T](newValue: T) extends ModifyOrKeepPrevious[T]

  object ModifyOrKeepPrevious:
    import zio.prelude.*

    given ForEach[ModifyOrKeepPrevious] =
      new ForEach[ModifyOrKeepPrevious]:
        override def forEach[G[+_]: IdentityBoth: Covariant, A, B](fa: ModifyOrKeepPrevious[A])(
            f: A => G[B]
        ): G[ModifyOrKeepPrevious[B]] =
          fa match
            case ModifyOrKeepPrevious.KeepPrevious  =>
              // f is never called here; IdentityBoth.any supplies a G[Any] unit that is mapped to
              // KeepPrevious, so with G as Either the result is Right(KeepPrevious).
              implicitly[Covariant[G]].map((_: Any) => ModifyOrKeepPrevious.KeepPrevious)(implicitly[IdentityBoth[G]].any)
            case ModifyOrKeepPrevious.Modify(value) =>
              // f runs exactly once, and its result is wrapped in Modify; a failure carried by G
              // propagates unchanged.
              implicitly[Covariant[G]].map((x: B) => ModifyOrKeepPrevious.Modify(x))(f(value))
