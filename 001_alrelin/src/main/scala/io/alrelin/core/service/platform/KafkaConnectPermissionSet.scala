/*
 * Holds the platform permissions that filterByPrefix selects for the Kafka Connect prefix.
 */
package io.alrelin.core.service.platform

object KafkaConnectPermissionSet          extends PermissionSet {
  override val permissions = PlatformPermission.filterByPrefix("kafka.connects.")
}
