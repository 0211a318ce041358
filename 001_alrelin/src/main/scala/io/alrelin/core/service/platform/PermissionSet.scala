/*
 * Wraps a set of platform permissions; sets merge with |+|, starting from empty.
 */
package io.alrelin.core.service.platform

trait PermissionSet { self =>
  val permissions: Set[PlatformPermission]

  /**
   * Set union, so shared permissions appear once and empty leaves the other unchanged.
   */
  final def |+|(other: PermissionSet): PermissionSet = new PermissionSet {
    override val permissions: Set[PlatformPermission] = self.permissions ++ other.permissions
  }
}

object PermissionSet {
  val empty: PermissionSet = new PermissionSet {
    override val permissions: Set[PlatformPermission] = Set.empty
  }
}
