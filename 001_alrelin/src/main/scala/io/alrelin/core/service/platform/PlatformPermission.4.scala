package io.alrelin.core.service.platform

import enumeratum._
import enumeratum.EnumEntry.{CapitalDotcase, Dotcase, Lowercase}

/**
 * Circe encodes and decodes each entry by its entryName, so renaming an object changes the JSON
 * value it reads and writes.
 */
sealed trait PlatformPermission extends EnumEntry with Dotcase

object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  /**
   * Lowercase is mixed in last, so it applies last and the final name is all lowercase:
   * PlatformRolesRead becomes "platform.roles.read".
   */
  case object PlatformRolesRead          extends PlatformPermission with CapitalDotcase with Lowercase
  case object PlatformRolesCreate        extends PlatformPermission with CapitalDotcase with Lowercase
  case object PlatformRolesEdit          extends PlatformPermission with CapitalDotcase with Lowercase
  case object PlatformRolebindingsRead   extends PlatformPermission with CapitalDotcase with Lowercase
  case object PlatformRolebindingsManage extends PlatformPermission with CapitalDotcase with Lowercase
  case object PlatformRolebindings       extends PlatformPermission with CapitalDotcase with Lowercase
  case object PlatformUsersRead          extends PlatformPermission with CapitalDotcase with Lowercase

}
