/*
 * Singleton permission set whose permissions come from PlatformPermission.filterByPrefix with
 * "kafka.ksqldbs.".
 */
package io.alrelin.core.service.platform

object KsqlDBPermissionSet                extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("kafka.ksqldbs.")
}
