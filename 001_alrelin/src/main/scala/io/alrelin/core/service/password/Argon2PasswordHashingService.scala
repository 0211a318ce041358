/*
 * Hashes and verifies passwords with Spring Security's Argon2 encoder, provided as a ZIO layer.
 * The layer builds one encoder with fixed cost settings. hash unwraps the secret, encodes it and
 * wraps the resulting string as a HashedPassword, while matches checks a raw password against a
 * stored hash synchronously.
 */
package io.alrelin.core.service.password

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.primitives.types.Secret
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder
import zio.{UIO, ULayer, ZIO, ZLayer}

class Argon2PasswordHashingService(encoder: Argon2PasswordEncoder) extends PasswordHashingService {

  override def hash(password: UnsecurePassword): UIO[HashedPassword] =
    ZIO.succeed(encoder.encode(NonEmptyString.unwrap(password.rawPassword.doNotUseDirectly)))
      .map(hashed => HashedPassword(Secret(NonEmptyString.unsafe(hashed))))

  override def matches(unsecurePassword: UnsecurePassword, hashedPassword: HashedPassword): Boolean =
    encoder.matches(unsecurePassword.rawPassword.doNotUseDirectly, hashedPassword.secret.doNotUseDirectly)

}

object Argon2PasswordHashingService {
  def layer: ULayer[Argon2PasswordHashingService] = {
    val saltLength = 16
    val hashLength = 32
    val parallelism = 4
    // 65536, which the encoder takes as a memory cost in kibibytes.
    val memory = 1 << 16
    val iterations = 3

    val encoder = new Argon2PasswordEncoder(saltLength, hashLength, parallelism, memory, iterations)
    ZLayer.succeed(Argon2PasswordHashingService(encoder))

  }
}
