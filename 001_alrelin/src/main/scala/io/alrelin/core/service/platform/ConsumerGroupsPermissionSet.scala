/*
 * Singleton permission set whose permissions come from PlatformPermission.filterByPrefix with
 * "kafka.groups.".
 */
package io.alrelin.core.service.platform

object ConsumerGroupsPermissionSet        extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("kafka.groups.")
}
