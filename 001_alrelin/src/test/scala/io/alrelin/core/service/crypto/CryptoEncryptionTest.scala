/*
 * Checks the key-based encryption client built from a secret through the entropy and crypto
 * service layers. The output has the form "salt.ciphertext" in URL-safe base64. Encrypting the
 * same text twice gives different outputs that both decrypt. Any wrong key, altered byte or
 * malformed input must end in a `DecryptionError` rather than an exception.
 */
package io.alrelin.core.service.crypto

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.service.crypto.EncryptionClient.DecryptionError
import io.alrelin.core.service.crypto.types.EncryptedString
import io.alrelin.primitives.types.Secret
import io.alrelin.testing.ZioRun
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import zio.ZIO

class CryptoEncryptionTest {

  /**
   * Builds a fresh client from its layers, so two clients made from the same secret share no state
   * beyond that secret.
   */
  private def client(secret: String): EncryptionClient =
    ZioRun.run(
      ZIO
        .service[EncryptionClient]
        .provide(EntropySourceServiceLive.layer, CryptoServiceLive.layer, EncryptionClient.keyBased(Secret(NonEmptyString.unsafeFrom(secret))))
    )

  private val b64 = "[A-Za-z0-9_-]+=*"

  @Test def encryptsAndDecryptsSecrets(): Unit = {
    val c     = client("my-secret")
    val first = ZioRun.run(c.encrypt("top secret"))
    val again = ZioRun.run(c.encrypt("top secret"))
    // The output must be two base64 parts joined by one dot; the output itself is the assertion
    // message.
    assertTrue(first.matches(s"$b64\\.$b64"), first)
    // Two encryptions of the same text differ, so each call brings its own random input.
    assertNotEquals(first, again)
    assertEquals(Right("top secret"), c.decrypt(first))
    // A separately built client with the same secret decrypts, so the key depends only on the
    // secret.
    assertEquals(Right("top secret"), client("my-secret").decrypt(again))
  }

  @Test def badValuesGiveDecryptionError(): Unit = {
    val c                  = client("my-secret")
    val encrypted          = ZioRun.run(c.encrypt("top secret"))
    // `splitAt` at the dot leaves the dot at the start of `ciphertext`, so `salt + tampered`
    // rebuilds the full form.
    val (salt, ciphertext) = encrypted.splitAt(encrypted.indexOf('.'))
    val i                  = ciphertext.length / 2
    // Swaps the middle character between 'A' and 'B', so it always changes and stays valid base64.
    val tampered           = ciphertext.updated(i, if (ciphertext(i) == 'A') 'B' else 'A')
    // Covers, in order: the wrong key, a changed ciphertext, an invalid salt, an invalid
    // ciphertext, an empty salt, and no separator.
    List(
      client("other-secret").decrypt(encrypted),
      c.decrypt(EncryptedString.wrap(salt + tampered)),
      c.decrypt(EncryptedString.wrap("!!!" + ciphertext)),
      c.decrypt(EncryptedString.wrap(salt + ".!!!")),
      c.decrypt(EncryptedString.wrap(ciphertext)),
      c.decrypt(EncryptedString.wrap("no-dot-here"))
    ).foreach(result => assertTrue(result.left.exists(_.isInstanceOf[DecryptionError]), result.toString))
  }
}
