/*
 * Holds the platform permissions that filterByPrefix selects for the platform prefix.
 */
package io.alrelin.core.service.platform

object GlobalPermissionSet                extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("platform.")
}
