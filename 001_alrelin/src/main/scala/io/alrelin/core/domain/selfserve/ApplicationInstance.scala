/*
 * Models a self-serve application instance and converts it into two other shapes: an upsert
 * request bound to a resolved cluster id, and a metadata/spec pair. The companion's given
 * instances hand that pair and a fixed resource type to the audit-log type classes.
 * fromSpecAndMetadata rebuilds an instance from such a pair, restoring the sorted resource set.
 */
package io.alrelin.core.domain.selfserve

import io.alrelin.admin.domain.dtos.UpsertApplicationInstanceRequest
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.selfserve.ResourceWithOwnership.given
import io.alrelin.core.domain.values.ResourceName

import scala.collection.immutable.SortedSet
import io.circe.Encoder

final case class ApplicationInstance(
    name: ResourceName,
    application: ResourceName,
    serviceAccount: Option[String],
    cluster: ClusterSlug,
    topicPolicyRef: Set[ResourceName],
    resources: SortedSet[ResourceWithOwnership]
) {

  /**
   * The caller must resolve the cluster slug to a ClusterId first, because the request carries the
   * id and not the slug. The service account moves to the last argument.
   */
  def toRequest(clusterId: ClusterId): UpsertApplicationInstanceRequest = UpsertApplicationInstanceRequest(
    name,
    application,
    clusterId,
    topicPolicyRef,
    resources,
    serviceAccount
  )

  def toSpecAndMetadata: (ApplicationInstanceMetadata, ApplicationInstanceSpec) =
    // Empty topicPolicyRef or resources become None, so the spec leaves them out instead of
    // carrying empty collections.
    ApplicationInstanceMetadata(name, application) ->
      ApplicationInstanceSpec(
        cluster,
        Option.when(topicPolicyRef.nonEmpty)(topicPolicyRef),
        Option.when(resources.nonEmpty)(resources),
        serviceAccount
      )
}

object ApplicationInstance {

  /**
   * Splits through toSpecAndMetadata, so the metadata holds only the name and application, and the
   * cluster, refs, resources and service account go to the spec.
   */
  given ToMetadataAndSpec[ApplicationInstance] =
    ToMetadataAndSpec.instance[ApplicationInstance, ApplicationInstanceMetadata, ApplicationInstanceSpec](
      _.toSpecAndMetadata
    )

  given AuditLogResourceResolver[ApplicationInstance] =
    // Every instance maps to the same audit resource type, whatever its contents.
    AuditLogResourceResolver.instance[ApplicationInstance](AuditLogResourceType.ApplicationInstance)

  def fromSpecAndMetadata(
      meta: ApplicationInstanceMetadata,
      spec: ApplicationInstanceSpec
  ): ApplicationInstance =
    // Missing topicPolicyRef or resources are read back as empty, so an instance with empty sets
    // round-trips unchanged. SortedSet.from needs an Ordering for ResourceWithOwnership, supplied
    // by the ResourceWithOwnership.given import.
    ApplicationInstance(
      meta.name,
      meta.application,
      spec.serviceAccount,
      spec.cluster,
      spec.topicPolicyRef.getOrElse(Set.empty),
      SortedSet.from(spec.resources.getOrElse(Set.empty))
    )

}

final case class ApplicationInstanceMetadata(name: ResourceName, application: ResourceName) derives Encoder

/**
 * fromSpecAndMetadata accepts both None and Some of an empty set and treats them alike, while
 * toSpecAndMetadata only ever produces None for empties.
 */
final case class ApplicationInstanceSpec(
    cluster: ClusterSlug,
    topicPolicyRef: Option[Set[ResourceName]],
    resources: Option[Set[ResourceWithOwnership]],
    serviceAccount: Option[String]
) derives Encoder
