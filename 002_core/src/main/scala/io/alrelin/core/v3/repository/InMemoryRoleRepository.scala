package io.alrelin.core.v3.repository

// In-memory repository - wraps BuiltinRole registry
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.domain.Realm
import zio.{UIO, ZIO}

object InMemoryRoleRepository extends RoleRepository:

  override def getRoles(realm: Realm): UIO[Set[Role]] =
    // Built-in roles are global, realm doesn't matter for them
    ZIO.succeed(BuiltinRole.AllRoles)

  override def getRoleById(realm: Realm, id: RoleId): UIO[Option[Role]] =
    // Realm is ignored here too; an unknown id gives None, not a failure.
    ZIO.succeed(BuiltinRole.AllRoles.find(_.id == id))
