/*
 * Holds the platform permissions that filterByPrefix selects for the subject prefix.
 */
package io.alrelin.core.service.platform

object SubjectPermissionSet               extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("kafka.subjects.")
}
