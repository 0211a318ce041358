/*
 * Builds permission checks through a chain (that, then hasPermission or hasPermissions, then
 * onResource or onResources) and evaluates them against role-based access resolved by
 * PlatformPermissionService. Each evaluation asks the service once to resolve access for the
 * check's organization, caller and resources, then compares the requested permissions per
 * resource. Results come as a filtered map, a boolean, or a typed failure listing what is missing.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio._
import zio.prelude.NonEmptySet

final case class Check(
    organizationId: OrganizationId,
    apiCaller: ApiCaller,
    permissions: Set[PlatformPermission],
    resources: NonEmptySet[Resource]
) {
  def accessiblePermissions: ZIO[PlatformPermissionService, Throwable, Map[Resource, Set[PlatformPermission]]] = {
    ZIO
      .service[PlatformPermissionService]
      .flatMap(_.resolveRBAC(organizationId, apiCaller, resources))
      .map(
        _.filter { case (_, resolvedPermissions) =>
          // A resource stays only if it grants every requested permission, so an empty requested
          // set keeps every resolved resource.
          permissions.subsetOf(resolvedPermissions)
        }
      )
  }

  def hasAllPermissions: ZIO[PlatformPermissionService, Throwable, Boolean] = {
    ZIO
      .service[PlatformPermissionService]
      .flatMap(_.resolveRBAC(organizationId, apiCaller, resources))
      .map(permissionsByResource =>
        NonEmptySet
          .toSet(resources)
          .forall { resource =>
            // A resource missing from the resolved map fails the check; requesting {read, write}
            // where {read} is resolved gives false.
            permissionsByResource
              .get(resource)
              .exists(permissions.subsetOf)
          }
      )
  }

  def hasAllPermissionsOrFail: ZIO[PlatformPermissionService, PermissionError, Unit] = {
    ZIO
      .service[PlatformPermissionService]
      .flatMap(_.resolveRBAC(organizationId, apiCaller, resources))
      .mapError(PermissionError.PermissionApiError.apply)
      .flatMap(permissionsByResource => {
        val missingPermissionsByResource = NonEmptySet
          .toSet(
            resources
              .map(resource => {
                // An unresolved resource counts as granting nothing; requesting {read, write} with
                // {read} resolved leaves {write} missing.
                val missingPermissionsForResource = permissions.diff(permissionsByResource.getOrElse(resource, Set.empty))
                (resource, missingPermissionsForResource)
              })
          )
          .filter(_._2.nonEmpty)
          .toMap

        // Succeeds with Unit when no resource lacks anything.
        ZIO
          .fail(PermissionError.MissingPermission(missingPermissionsByResource))
          .unless(missingPermissionsByResource.isEmpty)
      })
      .unit
  }
}

object Check {
  final protected case class CheckWithUser(organizationId: OrganizationId, apiCaller: ApiCaller) {
    def hasPermission(permission: PlatformPermission): CheckWithPermissions = {
      CheckWithPermissions(organizationId, apiCaller, Set(permission))
    }

    def hasPermissions(permissions: Set[PlatformPermission]): CheckWithPermissions = {
      CheckWithPermissions(organizationId, apiCaller, permissions)
    }
  }
  final protected case class CheckWithPermissions(
      organizationId: OrganizationId,
      apiCaller: ApiCaller,
      permissions: Set[PlatformPermission]
  ) {
    def onResource(resource: Resource): Check = {
      Check(organizationId, apiCaller, permissions, NonEmptySet(resource))
    }

    def onResources(resources: NonEmptySet[Resource]): Check = {
      Check(organizationId, apiCaller, permissions, resources)
    }
  }
  def that(organizationId: organization.OrganizationId, apiCaller: ApiCaller): CheckWithUser = {
    CheckWithUser(organizationId, apiCaller)
  }
  /**
   * Checks against the caller's own organization.
   */
  def that(apiCaller: ApiCaller): CheckWithUser = {
    CheckWithUser(apiCaller.organizationId, apiCaller)
  }
  /**
   * Wraps the email as a user caller.
   */
  def that(organizationId: OrganizationId, user: Email): CheckWithUser = {
    CheckWithUser(organizationId, ApiCaller.User(user))
  }
}
