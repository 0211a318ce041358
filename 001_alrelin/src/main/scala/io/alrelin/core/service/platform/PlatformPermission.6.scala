package io.alrelin.core.service.platform

import enumeratum._

/**
 * Dotcase makes each entry's name dot-separated lowercase, e.g. KafkaTopicsConfigRead becomes
 * "kafka.topics.config.read".
 */
sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase with Product with Serializable

/**
 * CirceEnum reads and writes these names, so renaming an object changes its JSON value.
 */
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  case object PlatformLicensesCreate extends PlatformPermission

  case object PlatformLicensesRead extends PlatformPermission

  case object PlatformLicensesUpdate extends PlatformPermission

  case object PlatformOrganizationDelete extends PlatformPermission

  case object PlatformKafkaSql extends PlatformPermission


  // Topic permissions
  case object KafkaTopicsConfigRead extends PlatformPermission

  case object KafkaTopicsConfigEdit extends PlatformPermission

}
