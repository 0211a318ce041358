package io.alrelin.core.service.platform

import enumeratum.EnumEntry.{CapitalDotcase, Dotcase, Lowercase}
import enumeratum._

sealed trait PlatformPermission extends EnumEntry with Dotcase

object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  /**
   * The JSON and entry name split at capitals with dots, then lowercase, so PlatformSettingsRead
   * becomes "platform.settings.read"; renaming an object changes its wire value.
   */
  case object KafkaConnectsRead extends PlatformPermission with CapitalDotcase with Lowercase

  case object PlatformSettingsRead extends PlatformPermission with CapitalDotcase with Lowercase

  case object PlatformSettingsEdit extends PlatformPermission with CapitalDotcase with Lowercase

  case object PlatformGatewayEdit extends PlatformPermission with CapitalDotcase with Lowercase

  case object PlatformConnectionsRead extends PlatformPermission with CapitalDotcase with Lowercase

  /**
   * The lowercase "r" keeps one segment: "platform.connections.partialread", not "partial.read".
   */
  case object PlatformConnectionsPartialread extends PlatformPermission with CapitalDotcase with Lowercase

}
