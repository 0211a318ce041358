/*
 * Models a permission that grants a named grantee access to a resource inside one instance of an
 * application, and converts it between three shapes. The companion reads it back from a
 * metadata/spec pair, toSpecAndMetadata splits it into that pair, and toRequest builds an admin
 * upsert request. The audit givens expose the same split.
 */
package io.alrelin.core.domain.selfserve

import io.alrelin.admin.domain.dtos.UpsertApplicationInstancePermissionRequest
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.ApplicationInstancePermissionMetadata.*
import io.alrelin.core.domain.selfserve.ApplicationInstancePermissionSpec.*
import io.alrelin.core.domain.values.ResourceName
import io.circe.Encoder

final case class ApplicationInstancePermission(
    applicationName: ResourceName,
    appInstance: ResourceName,
    name: ResourceName,
    resource: Resource,
    permission: ResourcePermission,
    grantedTo: ResourceName
) {
  /**
   * The pair comes back as metadata then spec, despite the method name. Metadata holds the three
   * identifying names; spec holds what is granted and to whom.
   */
  def toSpecAndMetadata: (ApplicationInstancePermissionMetadata, ApplicationInstancePermissionSpec) =
    ApplicationInstancePermissionMetadata(applicationName, appInstance, name) -> ApplicationInstancePermissionSpec(
      resource,
      permission,
      grantedTo
    )

  /**
   * Cluster and organization are not stored on the permission, so the caller supplies them. The
   * nested resource is flattened into separate type, name, pattern-type and connect-cluster
   * fields.
   */
  def toRequest(clusterId: ClusterId, organization: OrganizationId): UpsertApplicationInstancePermissionRequest =
    UpsertApplicationInstancePermissionRequest(
      appInstanceName = appInstance,
      applicationName = applicationName,
      clusterId = clusterId,
      organizationId = organization,
      permission = permission,
      name = name,
      resourceType = resource.`type`,
      resourceName = resource.name,
      resourcePatternType = resource.patternType,
      resourceConnectCluster = resource.connectCluster,
      grantedTo = grantedTo
    )
}
object ApplicationInstancePermission                                                                    {

  // Audit log instances
  given AuditLogResourceResolver[ApplicationInstancePermission] = AuditLogResourceResolver.instance(
    AuditLogResourceType.ApplicationInstancePermission
  )

  /**
   * Reuses toSpecAndMetadata so that audit entries split the fields exactly as that method does.
   */
  given ToMetadataAndSpec[ApplicationInstancePermission] = ToMetadataAndSpec.instance(_.toSpecAndMetadata)

  /**
   * Inverse of toSpecAndMetadata: for any permission p,
   * fromSpecAndMetadata.tupled(p.toSpecAndMetadata) == p.
   */
  def fromSpecAndMetadata(
      meta: ApplicationInstancePermissionMetadata,
      spec: ApplicationInstancePermissionSpec
  ): ApplicationInstancePermission = ApplicationInstancePermission(
    applicationName = meta.application,
    appInstance = meta.appInstance,
    name = meta.name,
    resource = spec.resource,
    permission = spec.permission,
    grantedTo = spec.grantedTo
  )
}

/**
 * The derived Encoder names JSON fields after these parameters, so the application name is encoded
 * as "application", not "applicationName".
 */
final case class ApplicationInstancePermissionMetadata(application: ResourceName, appInstance: ResourceName, name: ResourceName)
    derives Encoder

final case class ApplicationInstancePermissionSpec(resource: Resource, permission: ResourcePermission, grantedTo: ResourceName)
    derives Encoder
