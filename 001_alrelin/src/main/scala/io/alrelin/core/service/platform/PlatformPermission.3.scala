package io.alrelin.core.service.platform

import enumeratum.{CirceEnum, Enum, EnumEntry}

/**
 * Names are dot case, so PlatformConnectionsCreate is "platform.connections.create" in JSON;
 * renaming an object changes its name.
 */
sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase

object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {
  /**
   * Lowercase "read" keeps one segment: "platform.connections.personalread".
   */
  case object PlatformConnectionsPersonalread extends PlatformPermission

  case object PlatformConnectionsCreate extends PlatformPermission

  case object PlatformConnectionsEdit extends PlatformPermission

  case object PlatformConnectionsDelete extends PlatformPermission

  case object PlatformIntegrationsRead extends PlatformPermission

  case object PlatformIntegrationsEdit extends PlatformPermission

  case object PlatformIntegrationsDelete extends PlatformPermission
}
