/*
 * Holds a permission request's fields in flat form and turns them into an
 * ApplicationInstancePermission, grouping the four resource fields into a single Resource.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{
  ApplicationInstancePermission,
  Resource,
  ResourcePatternType,
  ResourcePermission,
  ResourceType
}
import io.alrelin.core.domain.values.ResourceName

final case class UpsertApplicationInstancePermissionRequest(
    appInstanceName: ResourceName,
    applicationName: ResourceName,
    clusterId: ClusterId,
    organizationId: OrganizationId,
    permission: ResourcePermission,
    name: ResourceName,
    resourceType: ResourceType,
    resourceName: String,
    resourcePatternType: ResourcePatternType,
    resourceConnectCluster: Option[KafkaConnectSlug],
    grantedTo: ResourceName
) {
  /**
   * Renames appInstanceName to appInstance and packs type, name, pattern type and the optional
   * Connect cluster into a Resource in that positional order. The other four fields are copied as
   * they are.
   */
  def toApplicationInstancePermission =
    ApplicationInstancePermission(
      applicationName = applicationName,
      appInstance = appInstanceName,
      name = name,
      resource = Resource(resourceType, resourceName, resourcePatternType, resourceConnectCluster),
      permission = permission,
      grantedTo = grantedTo
    )
}
