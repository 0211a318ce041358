package io.alrelin.core.service.platform

import enumeratum.{CirceEnum, Enum, EnumEntry}

sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase

/**
 * CirceEnum reads and writes these dotted names as JSON strings, so renaming a case object changes
 * the wire value.
 */
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {
  /**
   * The last mixin wins, so names are dotted and lowercased, e.g. PlatformTokenRead becomes
   * "platform.token.read".
   */
  case object ApplicationOwnResource extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
  case object PlatformDatamaskingPoliciesRead extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
  case object PlatformDatamaskingPoliciesWrite extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
  case object PlatformCertificatesRead extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
  case object PlatformCertificatesCreate extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
  case object PlatformCertificatesDelete extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
  case object PlatformTokenRead extends PlatformPermission with EnumEntry.CapitalDotcase with EnumEntry.Lowercase
}
