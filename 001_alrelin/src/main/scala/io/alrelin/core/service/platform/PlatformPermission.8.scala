package io.alrelin.core.service.platform

import enumeratum.EnumEntry.{CapitalDotcase, Dotcase, Lowercase}
import enumeratum.{CirceEnum, Enum, EnumEntry}

/**
 * Circe encodes and decodes each case by its entryName, so renaming a case object changes the
 * stored and transmitted string, and older values will no longer decode.
 */
sealed trait PlatformPermission extends EnumEntry with Dotcase
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {

  /**
   * Lowercase comes last so it lowercases the CapitalDotcase name, e.g. KafkaClustersConnect
   * becomes "kafka.clusters.connect".
   */
  case object KafkaClustersConnect                   extends PlatformPermission with CapitalDotcase with Lowercase
  case object KafkaClustersConfigRead                extends PlatformPermission with CapitalDotcase with Lowercase
  case object KafkaClustersConfigEdit                extends PlatformPermission with CapitalDotcase with Lowercase
  case object KafkaClustersAclRead                   extends PlatformPermission with CapitalDotcase with Lowercase
  case object KafkaClustersAclCreate                 extends PlatformPermission with CapitalDotcase with Lowercase
  case object KafkaClustersAclDelete                 extends PlatformPermission with CapitalDotcase with Lowercase
  case object KafkaClustersRegistryCompatibilityEdit extends PlatformPermission with CapitalDotcase with Lowercase
}
