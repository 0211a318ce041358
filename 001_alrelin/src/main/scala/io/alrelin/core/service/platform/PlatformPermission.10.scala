package io.alrelin.core.service.platform

import enumeratum.{CirceEnum, Enum, EnumEntry}

//noinspection ScalaWeakerAccess,TypeAnnotation
sealed trait PlatformPermission extends EnumEntry.Dotcase
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  /**
   * Dotcase makes each object's name its JSON value, e.g. KafkaConnectsStatus becomes
   * "kafka.connects.status", so renaming one changes its encoded value.
   */
  case object KafkaConnectsStatus        extends PlatformPermission
  case object KafkaConnectsConfigEdit    extends PlatformPermission
  case object KafkaConnectsCreate        extends PlatformPermission
  case object KafkaConnectsUpdate        extends PlatformPermission
  case object KafkaConnectsDelete        extends PlatformPermission
  case object KafkaConnectsRestart       extends PlatformPermission
  case object KafkaConnectsPauseOrResume extends PlatformPermission
}
