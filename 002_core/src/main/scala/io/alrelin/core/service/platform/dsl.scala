/*
 * Extension methods that turn a platform permission's entryName into v3 schema names through the
 * v3.dsl converters. They also apply those conversions to every permission in a PermissionSet.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.v3
import io.alrelin.core.v3.schema.{PermissionName, RelationName, Path}

object dsl {
  extension (platformPermission: PlatformPermission) {
    def relationName: RelationName = v3.dsl.toRelationName(platformPermission.entryName)
  }
  extension (platformPermission: PlatformPermission) {
    def relationPath: Path = v3.dsl.toPath(platformPermission.entryName)
  }
  extension (platformPermission: PlatformPermission) {
    def permissionName: PermissionName = v3.dsl.toPermissionName(platformPermission.entryName)
  }
  extension (permissionSet: PermissionSet) {
    /**
     * The result is a Set, so permissions that map to the same name collapse into one entry.
     */
    def permissionsNames: Set[PermissionName] = permissionSet.permissions.map(_.permissionName)
  }
  extension (permissionSet: PermissionSet) {
    def relationsNames: Set[RelationName] = permissionSet.permissions.map(_.relationName)
  }
}
