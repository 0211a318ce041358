/*
 * Holds the platform permissions that filterByPrefix selects for the cluster prefix.
 */
package io.alrelin.core.service.platform

object ClusterPermissionSet               extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("kafka.clusters.")
}
