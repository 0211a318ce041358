package io.alrelin.core.service.crypto

import com.tersesystems.securitybuilder._
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.service.crypto.CryptoService.{Encrypted, EncryptedPayload, EncryptionKey, InvalidEncryptedMessage, KeyPair}
import io.alrelin.primitives.types.Secret
import zio.{Chunk, ULayer, URIO, ZIO, ZLayer}

import java.nio.charset.StandardCharsets
import scala.util.Try

trait CryptoService {
  def deriveKey(salt: Salt, password: Secret[NonEmptyString]): KeyPair

  def encryptString[A](key: EncryptionKey, payload: String): URIO[EntropySourceService, Encrypted[A]]

  def decryptString(key: EncryptionKey, message: Encrypted[_]): Either[InvalidEncryptedMessage.type, String]
}

object CryptoService {

  private[crypto] val keyLengthInBits: Int = 256
  /**
   * Integer division gives 256 / 8 = 32, the length of each half of the derived key material.
   */
  private val keyLengthInBytes: Int        = keyLengthInBits / 8
  /**
   * Encrypted.split cuts exactly this many bytes off the front, so it must match the IV length the
   * entropy service produces, because Encrypted.make prepends whatever IV it is given.
   */
  private val ivLength: Int                = EntropySourceService.DEFAULT_GCM_IV_LENGTH

  final case class KeyPair(macKey: CryptoService.MACKey, encryptionKey: CryptoService.EncryptionKey)
  object KeyPair {
    // The first keyLengthInBytes bytes form the MAC key, the remainder the encryption key
    def apply(value: javax.crypto.interfaces.PBEKey): KeyPair = {
      val encoded       = value.getEncoded
      val macKey        = new MACKey(encoded.take(keyLengthInBytes))
      val encryptionKey = new EncryptionKey(encoded.drop(keyLengthInBytes))
      KeyPair(macKey, encryptionKey)
    }
  }

  /**
   * Equality compares byte content with sameElements, because arrays on their own compare by
   * identity.
   */
  final class MACKey(val value: Array[Byte]) {
    override def equals(obj: Any): Boolean =
      obj match {
        case other: MACKey => value sameElements other.value
        case _             => false
      }

  }
  final class EncryptionKey(val value: Array[Byte]) {
    override def equals(obj: Any): Boolean =
      obj match {
        case other: EncryptionKey => value sameElements other.value
        case _                    => false
      }
  }

  final case class EncryptedPayload(value: zio.Chunk[Byte])

  case object InvalidEncryptedMessage

  /**
   * A is a phantom type tagging what the ciphertext holds, and value is the IV bytes followed by
   * the cipher output.
   */
  final case class Encrypted[A](value: zio.Chunk[Byte])

  object Encrypted {
    // The IV is prepended to the encrypted payload
    def make[A](iv: EntropySourceService.IV, encryptedPayload: EncryptedPayload): Encrypted[A] =
      Encrypted(value = iv.value ++ encryptedPayload.value)

    def from[A](value: String): Either[String, Encrypted[A]] =
      // A Base64 decoding failure comes back as the Left string, and on success the decoded bytes
      // are wrapped unchanged.
      Base64.fromB64(value).map(value => Encrypted[A](value.value))

    def toBase64(encrypted: Encrypted[_]): String = Base64.toB64(encrypted.value.toArray)

    def split(
        encryptedMessage: Encrypted[_]
    ): Either[InvalidEncryptedMessage.type, (EntropySourceService.IV, EncryptedPayload)] = {
      val raw = encryptedMessage.value
      // A chunk shorter than the IV cannot be valid, while one exactly ivLength long passes with
      // an empty payload that is left to the cipher to reject.
      if (raw.length < ivLength) {
        Left(InvalidEncryptedMessage)
      } else {
        // For a 40-byte message, the first ivLength bytes become the IV and the remaining 40 minus
        // ivLength bytes become the payload.
        val (iv, payload) = raw.splitAt(ivLength)
        Right((EntropySourceService.IV(iv), EncryptedPayload(payload)))
      }
    }

  }

}

class CryptoServiceLive extends CryptoService {
  /**
   * PBKDF2 asks for keyLengthInBits * 2 = 512 bits (64 bytes), which KeyPair.apply splits into two
   * 32-byte keys, so the same salt and password always yield the same KeyPair.
   */
  override def deriveKey(salt: Salt, password: Secret[NonEmptyString]): KeyPair =
    CryptoService.KeyPair(
      PasswordBuilder
        .builder()
        .withPBKDF2WithHmacSHA512()
        .withPassword(Secret.unwrap(password).value.toCharArray)
        .withIterations(1000)
        .withSalt(salt.value.toArray)
        .withKeyLength(CryptoService.keyLengthInBits * 2)
        .build
    )

  override def encryptString[A](key: EncryptionKey, payload: String): URIO[EntropySourceService, Encrypted[A]] =
    // The text is encoded as UTF-8, matching the decoding in decryptString.
    encrypt(key, Chunk.fromArray(payload.getBytes(StandardCharsets.UTF_8)))

  /**
   * Each call draws a fresh IV from EntropySourceService before encrypting, so the IV travels with
   * the ciphertext through Encrypted.make.
   */
  def encrypt[A](key: EncryptionKey, payload: Chunk[Byte]): URIO[EntropySourceService, Encrypted[A]] =
    ZIO
      .serviceWithZIO[EntropySourceService](_.iv)
      .map { iv =>
        val encryptedPayload = EncryptedPayload(
          Chunk.fromArray(
            aesBuilder(key, iv)
              .encrypt()
              .doFinal(payload.toArray)
          )
        )
        Encrypted.make[A](iv, encryptedPayload)
      }

  override def decryptString(key: EncryptionKey, message: Encrypted[_]): Either[InvalidEncryptedMessage.type, String] =
    // The plaintext bytes are decoded as UTF-8 to mirror encryptString.
    decrypt(key, message).map(chunk => new String(chunk.toArray, StandardCharsets.UTF_8))

  private def decrypt(
      key: EncryptionKey,
      message: Encrypted[_]
  ): Either[InvalidEncryptedMessage.type, Chunk[Byte]] =
    // A wrong key or an altered message fails the GCM tag check, which throws
    Encrypted.split(message).flatMap { case (iv, payload) =>
      // Any exception from building the cipher or from doFinal becomes InvalidEncryptedMessage,
      // and its details are dropped.
      Try(Chunk.fromArray(
        aesBuilder(key, iv)
          .decrypt()
          .doFinal(payload.value.toArray)
      )).toEither.left.map(_ => InvalidEncryptedMessage)
    }

  /**
   * The builder is returned before a mode is chosen, so encrypt and decrypt share an identical key
   * and IV setup and then pick their direction.
   */
  private def aesBuilder(key: EncryptionKey, iv: EntropySourceService.IV) = {
    val aesKey = SecretKeyBuilder
      .builder()
      .withAES()
      .withData(key.value)
      .build

    AuthenticatedEncryptionBuilder
      .builder()
      .withSecretKey(aesKey)
      .withIv(iv.value.toArray)
  }
}

object CryptoServiceLive {
  /**
   * The service holds no state, so one shared instance serves every caller.
   */
  val layer: ULayer[CryptoService] = ZLayer.succeed(new CryptoServiceLive())
}
