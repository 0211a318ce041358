/*
 * Derives stable user ids from email addresses by hashing each email into a name-based UUID under
 * one fixed namespace. The result is wrapped in a newtype so it can't be mixed up with other
 * UUIDs.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.extensions.{Extended, UUIDGenerator}
import memeid4s.UUID
import memeid4s.literal._
import memeid4s.v0_6_0.{UUID => UUIDV5}
import zio.prelude.Newtype

object user {
  object DevtoolsUserId extends Newtype[UUID] with Extended[UUID] with UUIDGenerator {
    /**
     * Every derived id depends on this namespace, so changing it changes the id produced for every
     * email.
     */
    private val userIdNamespace                  = uuid"fbccdb41-889c-4594-bcad-20c2cccecb5b"
    // Name-based (v5) UUID, so the same email always yields the same id
    def from(email: Email): DevtoolsUserId = DevtoolsUserId(UUIDV5.V5(userIdNamespace, Email.unwrap(email)))
  }

  type DevtoolsUserId = DevtoolsUserId.Type
}
