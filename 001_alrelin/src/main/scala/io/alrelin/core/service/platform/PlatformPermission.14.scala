package io.alrelin.core.service.platform

import enumeratum._

object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

    /**
     * Renaming a case object changes its serialized name.
     */
    case object PlatformTokenCreate      extends PlatformPermission
    case object PlatformTokenDelete      extends PlatformPermission
    case object PlatformTestingView      extends PlatformPermission
    case object PlatformTaasUser         extends PlatformPermission
    case object PlatformApplicationsCreate extends PlatformPermission
    case object PlatformEnvironmentsCreate extends PlatformPermission
    case object KafkaKsqldbsAccess        extends PlatformPermission
}

/**
 * Dotcase derives each JSON name from the object name, e.g. PlatformTokenCreate becomes
 * "platform.token.create".
 */
sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase
