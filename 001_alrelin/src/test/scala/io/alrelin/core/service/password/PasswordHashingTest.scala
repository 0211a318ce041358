/*
 * Checks the Argon2 password service end to end. It hashes a decoded password and verifies both
 * the right and a wrong password against the hash. It also checks that a password is masked when
 * written as JSON, and that empty passwords and hashes are refused.
 */
package io.alrelin.core.service.password

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.testing.ZioRun
import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.ZIO

class PasswordHashingTest {

  @Test def hashesAndChecksPasswords(): Unit = {
    val service  = ZioRun.run(ZIO.service[Argon2PasswordHashingService].provide(Argon2PasswordHashingService.layer))
    val password = decode[UnsecurePassword]("\"correct horse\"").toOption.get
    val hashed   = ZioRun.run(service.hash(password))
    // The prefix pins the argon2id variant, its version and its cost parameters, so changing any
    // of them fails here.
    assertTrue(hashed.secret.doNotUseDirectly.startsWith("$argon2id$v=19$m=65536,t=3,p=4$"), hashed.secret.doNotUseDirectly)
    assertTrue(service.matches(password, hashed))
    assertFalse(service.matches(UnsecurePassword.from(NonEmptyString("wrong horse")), hashed))
  }

  @Test def passwordJsonAndEmptyValues(): Unit = {
    // Encoding never writes the password itself, only a fixed mask.
    assertEquals("\"*****\"", UnsecurePassword.from(NonEmptyString("s3cret")).asJson.noSpaces)
    assertTrue(decode[UnsecurePassword]("\"\"").isLeft)
    assertTrue(HashedPassword.from("").isLeft)
  }
}
