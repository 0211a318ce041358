/*
 * Declares infallible per-realm role lookups, either the whole set or one RoleId, plus a layer
 * that wires them to an in-memory object.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.v3.Role
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.domain.permissions.RoleId
import zio._

trait RoleRepository {
  def getRoles(realm: Realm): UIO[Set[Role]]
  def getRoleById(realm: Realm, id: RoleId): UIO[Option[Role]]
}

object RoleRepository {
  lazy val inMemory: ULayer[RoleRepository] = ZLayer.succeed(InMemoryRoleRepository)
}
