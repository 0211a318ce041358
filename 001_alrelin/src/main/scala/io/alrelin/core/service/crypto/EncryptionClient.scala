package io.alrelin.core.service.crypto

import cats.implicits.toBifunctorOps
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.service.crypto.CryptoService.Encrypted
import io.alrelin.core.service.crypto.EncryptionClient.DecryptionError
import io.alrelin.core.service.crypto.types.EncryptedString
import io.alrelin.primitives.types.Secret
import zio.Task
import zio.URLayer
import zio.ZIO
import zio.ZLayer

import scala.util.Try

trait EncryptionClient {
  def encrypt(value: String): Task[EncryptedString]
  def decrypt(value: EncryptedString): Either[DecryptionError, String]
}

object EncryptionClient {

  final case class DecryptionError(message: String) extends RuntimeException(message)

  /** Creates a client that encrypts values with a key derived from the provided `secret`, which can be anything as
    * long as it's kept safe at rest & secret.
    */
  def keyBased(secret: Secret[NonEmptyString]): URLayer[EntropySourceService & CryptoService, EncryptionClient] =
    ZLayer {
      for {
        entropySourceService <- ZIO.service[EntropySourceService]
        cryptoService        <- ZIO.service[CryptoService]
      } yield new KeyBasedEncryptionClient(
        secret = secret,
        entropySourceService = entropySourceService,
        cryptoService = cryptoService
      )
    }
}

/** This implementation is based on the secret. You can provide the same secret across different nodes. The result is
  * working the same way.
  *
  * Encrypted values have the form `base64Salt.base64Encrypted`.
  */
final class KeyBasedEncryptionClient(
  secret: Secret[NonEmptyString],
  entropySourceService: EntropySourceService,
  cryptoService: CryptoService
) extends EncryptionClient {

  override def encrypt(value: String): Task[EncryptedString] = for {
    salt <- entropySourceService.salt
    // A fresh salt per call gives each value its own key. Decrypt re-derives that key from the
    // salt stored in the result, so any node with the same secret can decrypt.
    key = cryptoService.deriveKey(salt, secret)
    encrypted <- cryptoService
                   .encryptString(key.encryptionKey, value)
                   .provideLayer(ZLayer.succeed(entropySourceService))
    base64Encrypted = Encrypted.toBase64(encrypted)
    base64Salt      = Salt.toB64(salt)
  } yield EncryptedString(s"$base64Salt.$base64Encrypted")

  override def decrypt(cypher: EncryptedString): Either[EncryptionClient.DecryptionError, String] = cypher match {
    // Matches up to the first dot. The Base64 alphabet has no dot, so the salt part never holds
    // one and the rest goes to the ciphertext.
    case s"$base64Salt.$base64Encrypted" =>
      for {
        salt <- Salt.fromB64(base64Salt).leftMap(DecryptionError.apply)
        encrypted <-
          CryptoService.Encrypted
            .from(base64Encrypted)
            .leftMap(cause => EncryptionClient.DecryptionError(cause))
        // An empty salt part makes key derivation throw
        key <- Try(cryptoService.deriveKey(salt, secret)).toEither.leftMap(e => DecryptionError(e.getMessage))
        decrypted <- cryptoService
                       .decryptString(key.encryptionKey, encrypted)
                       .leftMap(_ => EncryptionClient.DecryptionError("Invalid encrypted message"))
      } yield decrypted
    // Input with no dot at all.
    case _ => Left(DecryptionError("Invalid encrypted format"))
  }
}
