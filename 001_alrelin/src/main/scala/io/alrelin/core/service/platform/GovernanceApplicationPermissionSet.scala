/*
 * Singleton permission set whose permissions come from PlatformPermission.filterByPrefix with
 * "governance.applications.".
 */
package io.alrelin.core.service.platform

object GovernanceApplicationPermissionSet extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("governance.applications.")
}
