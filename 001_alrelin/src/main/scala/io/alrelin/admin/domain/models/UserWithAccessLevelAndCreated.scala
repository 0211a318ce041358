/*
 * Pairs a user with an access level and a creation instant.
 */
package io.alrelin.admin.domain.models

import java.time.Instant

final case class UserWithAccessLevelAndCreated (
      user: User,
      accessLevel: AccessLevel,
      created: Instant
)
