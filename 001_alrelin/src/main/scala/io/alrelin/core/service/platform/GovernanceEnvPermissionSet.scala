/*
 * Singleton permission set whose permissions come from PlatformPermission.filterByPrefix with
 * "governance.env.".
 */
package io.alrelin.core.service.platform

object GovernanceEnvPermissionSet         extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("governance.env.")
}
