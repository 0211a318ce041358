/*
 * Holds a named token string with its UUID and creation instant.
 */
package io.alrelin.admin.domain.models

import java.time.Instant
import java.util.UUID

final case class GeneratedToken(id: UUID, name: String, token: String, createdAt: Instant)
