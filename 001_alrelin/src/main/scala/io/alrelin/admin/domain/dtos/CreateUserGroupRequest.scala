/*
 * Holds a numeric group id, a user id and an external-mapping flag.
 */
package io.alrelin
package admin.domain.dtos

import libs.primitives.prelude.types.UserId

final case class CreateUserGroupRequest(
  groupId: Int,
  userId: UserId,
  externalMapping: Boolean
)
