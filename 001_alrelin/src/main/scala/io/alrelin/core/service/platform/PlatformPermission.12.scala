package io.alrelin.core.service.platform

import enumeratum._

/**
 * With CirceEnum, each permission is read and written in JSON by its object name, so renaming one
 * changes the stored value.
 */
object PlatformPermission
    extends Enum[PlatformPermission]
    with CirceEnum[PlatformPermission]
    with PermissionSet {

  case object KafkaGroupsEdit extends PlatformPermission

  case object GovernanceApplicationsRead extends PlatformPermission

  case object GovernanceApplicationsEdit extends PlatformPermission

  case object GovernanceApplicationsAccessAsk extends PlatformPermission

  case object GovernanceApplicationsAccessRead extends PlatformPermission

  case object GovernanceApplicationsAccessValidate extends PlatformPermission

  case object GovernanceEnvPermissionEdit extends PlatformPermission
}
