/*
 * Converts between a flat application instance request and the ApplicationInstance domain value in
 * both directions. The request names its cluster by ClusterId, while the domain value names it by
 * ClusterSlug.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.selfserve.{ApplicationInstance, ResourceWithOwnership}
import io.alrelin.core.domain.values.ResourceName

import scala.collection.immutable.SortedSet

final case class UpsertApplicationInstanceRequest(
    name: ResourceName,
    application: ResourceName,
    cluster: ClusterId,
    topicPoliciesRef: Set[ResourceName],
    resources: SortedSet[ResourceWithOwnership],
    serviceAccount: Option[String]
) {
  /**
   * The slug is passed in rather than derived from cluster, so the caller must make it match.
   * topicPoliciesRef becomes topicPolicyRef.
   */
  def toApplicationInstance(clusterSlug: ClusterSlug): ApplicationInstance = ApplicationInstance(
    name = name,
    application = application,
    serviceAccount = serviceAccount,
    cluster = clusterSlug,
    topicPolicyRef = topicPoliciesRef,
    resources = resources
  )
}

object UpsertApplicationInstanceRequest {
  /**
   * Does the reverse of toApplicationInstance, putting the given clusterId in place of the slug.
   * Arguments are positional, so their order must follow the constructor.
   */
  def fromApplicationInstance(appInstance: ApplicationInstance, clusterId: ClusterId) = UpsertApplicationInstanceRequest(
    appInstance.name,
    appInstance.application,
    clusterId,
    appInstance.topicPolicyRef,
    appInstance.resources,
    appInstance.serviceAccount
  )
}
