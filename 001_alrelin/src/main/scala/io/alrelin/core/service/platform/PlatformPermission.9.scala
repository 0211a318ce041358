package io.alrelin.core.service.platform

import enumeratum.{CirceEnum, Enum, EnumEntry}

/**
 * Dotcase turns each object name into its JSON string, so KafkaSubjectsRead becomes
 * "kafka.subjects.read"; renaming an object changes that string.
 */
sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase

object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  // Kafka subjects
  case object KafkaSubjectsRead             extends PlatformPermission
  case object KafkaSubjectsEdit             extends PlatformPermission
  case object KafkaSubjectsDelete           extends PlatformPermission
  case object KafkaSubjectsCompatibilityEdit extends PlatformPermission
  case object KafkaSubjectsDescribe         extends PlatformPermission
  case object KafkaConnectsConfigView extends PlatformPermission
  case object KafkaConnectsDescribe extends PlatformPermission
}
