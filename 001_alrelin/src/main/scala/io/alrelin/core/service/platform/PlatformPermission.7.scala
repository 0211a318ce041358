package io.alrelin.core.service.platform

import enumeratum.EnumEntry.Dotcase
import enumeratum._

/**
 * Dotcase turns each object name into its string form, e.g. KafkaTopicsAddPartition becomes
 * "kafka.topics.add.partition".
 */
sealed trait PlatformPermission extends EnumEntry with Dotcase

/**
 * CirceEnum reads and writes JSON by that string, so renaming an object changes its JSON form.
 */
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  case object KafkaTopicsDescribe extends PlatformPermission

  case object KafkaTopicsRead extends PlatformPermission

  case object KafkaTopicsWrite extends PlatformPermission

  case object KafkaTopicsEmpty extends PlatformPermission

  case object KafkaTopicsCreate extends PlatformPermission

  case object KafkaTopicsDelete extends PlatformPermission

  case object KafkaTopicsAddPartition extends PlatformPermission

}
