/*
 * Links a user to a group by numeric id, with timestamps and an externalMapping flag.
 */
package io.alrelin.admin.domain.models

import io.alrelin.libs.primitives.prelude.types.UserId

import java.time.Instant

final case class UserGroup(
    groupId: Int,
    userId: UserId,
    createdAt: Instant,
    updatedAt: Instant,
    externalMapping: Boolean
)
