package io.alrelin.core.service.platform
import enumeratum.{CirceEnum, _}

import scala.annotation.nowarn
/**
 * Dotcase turns each name into dotted lowercase, e.g. KafkaGroupsRead becomes "kafka.groups.read";
 * CirceEnum encodes that string, so renaming changes JSON.
 */
sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase

@nowarn
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {
  final case object KafkaConnectsEdit extends PlatformPermission

  final case object KafkaConnectsTaskManage extends PlatformPermission

  final case object KafkaGroupsDescribe extends PlatformPermission

  final case object KafkaGroupsRead extends PlatformPermission

  final case object KafkaGroupsCreate extends PlatformPermission

  final case object KafkaGroupsDelete extends PlatformPermission

  final case object KafkaGroupsReset extends PlatformPermission

}
