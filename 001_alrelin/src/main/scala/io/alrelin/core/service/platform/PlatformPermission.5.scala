package io.alrelin.core.service.platform

import enumeratum.{CirceEnum, Enum, EnumEntry}

/**
 * Enumeratum derives each entry's name from the object name, e.g. PlatformUsersManage becomes
 * "platform.users.manage"; Lowercase, mixed in last, keeps it lowercase.
 */
sealed trait PlatformPermission extends EnumEntry.Dotcase
/**
 * CirceEnum reads and writes these names in JSON, so renaming an object changes the accepted and
 * emitted string.
 */
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  case object PlatformUsersManage extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

  case object PlatformGroupsRead extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

  case object PlatformGroupsCreate extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

  case object PlatformGroupsDelete extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

  case object PlatformGroupsEdit extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

  case object PlatformGroupsManage extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

  case object PlatformAuditlogRead extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase

}
