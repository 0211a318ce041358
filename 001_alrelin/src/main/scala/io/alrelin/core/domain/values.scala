/*
 * Declares zio-prelude newtypes and subtypes for domain values, each with its own circe codecs
 * and, where needed, tapir schemas or codecs for JSON and HTTP. Email adds string helpers and a
 * hashed user-id claim. Page and ItemsPerPage back Pagination. ResourceName limits text to a
 * lowercase pattern that its assertion, schema and codec all check.
 */
package io.alrelin.core.domain

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.extensions.Extended
import sttp.tapir.{Codec, Schema, Validator}
import cats.kernel.Eq
import cats.Order
import zio.prelude.{Assertion, Newtype, Subtype}

import java.nio.charset.StandardCharsets
import java.security.{MessageDigest, NoSuchAlgorithmException}

object values {
  /**
   * Both encrypted-key subtypes reuse this through wrapAll, so they serialize as plain JSON
   * strings.
   */
  private val stringCodec: io.circe.Codec[String] = io.circe.Codec.from(io.circe.Decoder.decodeString, io.circe.Encoder.encodeString)

  object EncryptedAmazonSecretKey extends Subtype[String] {
    implicit val codec: io.circe.Codec[EncryptedAmazonSecretKey] = EncryptedAmazonSecretKey.wrapAll(stringCodec)
  }
  type EncryptedAmazonSecretKey = EncryptedAmazonSecretKey.Type

  object EncryptedAmazonPrivateKey extends Subtype[String] {
    implicit val codec: io.circe.Codec[EncryptedAmazonPrivateKey] = EncryptedAmazonPrivateKey.wrapAll(stringCodec)
  }
  type EncryptedAmazonPrivateKey = EncryptedAmazonPrivateKey.Type

  object Email extends Newtype[String] with Extended[String]{
    implicit final class Ops(private val value: Type) extends AnyVal {
      def toLowerCase = wrap(unwrap(value).toLowerCase)
      def show: String = unwrap(value)
      def +(right: String) = unwrap(value) + right
      def equalsIgnoreCase(right: Type): Boolean = unwrap(value).equalsIgnoreCase(unwrap(right))
      /**
       * Hashes the email joined to platformFingerprint with an underscore, so the same email gives
       * different claims on different platforms.
       */
      def generateUserIdClaim(platformFingerprint: String): String = {
        def bytesToHex(hash: Array[Byte]): String = {
          val hexString = new StringBuilder(2 * hash.length)
          for (b <- hash) {
            // Masking with 0xff makes a negative byte unsigned, e.g. -1 becomes 255 and "ff". A
            // value below 16, such as 10, gives "a" and is padded to "0a", keeping two characters
            // per byte.
            val hex = Integer.toHexString(0xff & b)
            if (hex.length == 1) hexString.append('0')
            hexString.append(hex)
          }
          hexString.toString
        }

        def anonymizeUserId(userId: String): String = {
          try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update("".getBytes(StandardCharsets.UTF_8))
            // Lowercasing before hashing makes the claim ignore letter case; the 32-byte SHA-256
            // digest yields 64 hex characters.
            val bytes = md.digest(userId.toLowerCase.getBytes(StandardCharsets.UTF_8))
            bytesToHex(bytes)
          } catch {
            // If SHA-256 is unavailable, every email maps to this same fixed claim.
            case _: NoSuchAlgorithmException => "ANONYMOUS"
            // $COVERAGE-OFF$
          }
          // $COVERAGE-ON$
        }

        anonymizeUserId(s"${value}_$platformFingerprint")
      }
    }
    /**
     * Orders emails by their raw text, so comparison here is case-sensitive, unlike
     * equalsIgnoreCase.
     */
    implicit val ordering: Ordering[Email] = Ordering[String].on[Type](_.show)
    implicit val Eq: Eq[Email.Type] = cats.Eq.fromUniversalEquals
    implicit val order: cats.Order[Email.Type] = Email.wrapAll(implicitly[Order[String]])
    implicit val tapirSchema: Schema[Email.Type] = Schema.schemaForString.as
  }
  type Email = Email.Type

  object ResourceUri extends Subtype[String] {
    implicit val encoder: io.circe.Encoder[ResourceUri.Type] = ResourceUri.wrapAll(io.circe.Encoder.encodeString)
    implicit val decoder: io.circe.Decoder[ResourceUri.Type] = ResourceUri.wrapAll(io.circe.Decoder.decodeString)
  }
  type ResourceUri = ResourceUri.Type

  object Page extends Subtype[Int] {
    implicit val encoder: io.circe.Encoder[Page.Type] = Page.wrapAll(io.circe.Encoder.encodeInt)
    implicit val decoder: io.circe.Decoder[Page.Type] = Page.wrapAll(io.circe.Decoder.decodeInt)
    implicit val tapirSchema: Schema[Page.Type] = Page.wrapAll(Schema.schemaForInt)
    implicit final class Ops(private val p: Type) extends AnyVal {
      /**
       * Advances one page, e.g. page 3 becomes page 4, with no upper bound.
       */
      def next: Page = wrap(unwrap(p) + 1)
    }
  }
  type Page = Page.Type

  object ItemsPerPage extends Subtype[Int] {
    implicit val decoder: io.circe.Decoder[ItemsPerPage.Type] = ItemsPerPage.wrapAll(io.circe.Decoder.decodeInt)
    implicit val encoder: io.circe.Encoder[ItemsPerPage.Type] = ItemsPerPage.wrapAll(io.circe.Encoder.encodeInt)
    implicit val tapirSchema: Schema[ItemsPerPage.Type] = ItemsPerPage.wrapAll(Schema.schemaForInt)
  }
  type ItemsPerPage = ItemsPerPage.Type

  object ResourceName extends Subtype[String] with Extended[String] {
    /**
     * Matches one or more lowercase letters, digits, underscores, hyphens or dots, e.g.
     * "api-v2.prod" passes but "Api" fails.
     */
    private inline val Pattern = "^[0-9a-z_\\-.]+$"
    override inline def assertion = Assertion.matches(Pattern)

    override implicit def tapirSchema(
                                       implicit schema: Schema[String]
                                     ): Schema[ResourceName.Type] = schema.as.validate(Validator.pattern(Pattern))

    implicit val tapirCodec: Codec[String, ResourceName, sttp.tapir.CodecFormat.TextPlain] =
      // Text failing the pattern becomes a tapir decode failure before unsafe wraps it; encoding
      // returns the string unchanged.
      Codec.string.mapValidate(Validator.pattern(Pattern))(ResourceName.unsafe)(identity(_))

    def fromClusterSlug(clusterSlug: ClusterSlug): ResourceName = ResourceName.unsafe(clusterSlug)
  }
  type ResourceName = ResourceName.Type

  /**
   * Wraps a ResourceName rather than a String, so an AlertName can be used wherever a ResourceName
   * is expected.
   */
  object AlertName extends Subtype[ResourceName] with Extended[ResourceName]
  type AlertName = AlertName.Type
}
