/*
 * Carries a plaintext password as a non-empty secret whose raw value only the password package can
 * read. Its JSON encoder always writes a fixed mask, while its decoder accepts any non-empty
 * string.
 */
package io.alrelin.core.service.password

import io.circe.{Decoder, Encoder, Json}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.primitives.types.Secret
import sttp.tapir.Schema

final case class UnsecurePassword(private[password] val rawPassword: Secret[NonEmptyString])

object UnsecurePassword {
  def from(value: NonEmptyString): UnsecurePassword = UnsecurePassword(Secret.wrap(value))

  implicit val unsecurePasswordEncoder: Encoder[UnsecurePassword] = (_: UnsecurePassword) => {
    Json.fromString("*****")
  }

  /**
   * An empty string fails decoding, and the validation errors are joined into the failure message.
   */
  implicit val unsecurePasswordDecoder: Decoder[UnsecurePassword] = Decoder.decodeString.emap { s =>
    NonEmptyString.make(s)
      .toEither
      .map(UnsecurePassword.from)
      .left
      .map(_.mkString)
  }

  /**
   * Schema used to document the API with openAPI.
   * The password is described as a simple string.
   */
  implicit val unsecurePasswordSchema: Schema[UnsecurePassword] = Schema.string
}
