/*
 * Holds a stored password hash as a non-empty secret, built from a checked string or from an
 * existing NonEmptyString.
 */
package io.alrelin.core.service.password

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.primitives.types.Secret

final case class HashedPassword(secret: Secret[NonEmptyString])

object HashedPassword {
  /**
   * Any failure from NonEmptyString.make becomes one fixed message.
   */
  def from(value: String): Either[String, HashedPassword] =
    NonEmptyString.make(value)
      .toEither
      .map(nes => HashedPassword(Secret.wrap(nes)))
      .left
      .map(_ => "Password must not be empty")

  def from(value : NonEmptyString) : HashedPassword =
    HashedPassword(Secret(value))
}
