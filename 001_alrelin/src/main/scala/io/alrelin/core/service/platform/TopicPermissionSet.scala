/*
 * Holds the platform permissions that filterByPrefix selects for the topic prefix.
 */
package io.alrelin.core.service.platform

object TopicPermissionSet                 extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("kafka.topics.")
}
