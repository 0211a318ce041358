/*
 * Defines the cluster domain's value types as zio-prelude subtypes over UUID, Boolean, String,
 * NonEmptyString and Map, plus one case class and one refined alias. Each type carries the circe,
 * Caliban and Tapir instances that the JSON, GraphQL and HTTP layers use to read and write it.
 * Several types add a regex or non-empty assertion that defines their valid range. ClusterId
 * derives deterministic ids from strings or draws random ones, and ClusterSlug builds random
 * adjective-noun slugs. Properties parses Java properties text into a map, and every one of its
 * codecs goes through that same parse and its show rendering.
 */
package io.alrelin.core.domain.clusters

import caliban.CalibanError.ExecutionError
import caliban.schema.Schema.stringSchema
import caliban.schema.{ArgBuilder, Schema}
import eu.timepit.refined.api.{Refined, RefinedTypeOps}
import eu.timepit.refined.string.MatchesRegex
import eu.timepit.refined.types.all.NonEmptyString
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.common.circe.{booleanCodec, stringCodec}
import io.alrelin.core.domain.utils.{Anonymize, KafkaProperties}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.extensions.{ExtendedSub, UnsafeSub}
import memeid.UUID as MUUID
import sttp.tapir.codec.refined.TapirCodecRefined
import zio.Random.nextUUID
import zio.ZIO
import zio.prelude.{Assertion, Subtype}

import java.io.StringReader
import java.util.UUID
import scala.jdk.CollectionConverters.*
import scala.util.{Success, Try, Using}

object values extends TapirCodecRefined {

  /**
   * Shared circe codec for NonEmptyString, built from the refined decoder and encoder, so decoding
   * "" fails. Every NonEmptyString subtype below reuses it through wrapAll.
   */
  implicit val nonEmptyStringCodec: io.circe.Codec[NonEmptyString] =
    io.circe.Codec.from(io.circe.refined.refinedDecoder, io.circe.refined.refinedEncoder)

  object ClusterId      extends Subtype[UUID] with ExtendedSub[UUID] {

    /**
     * Name-based version 5 UUID computed in the fixed namespace below, so the same string always
     * yields the same ClusterId.
     */
    def from(s: String): ClusterId = {
      wrap(memeid4s.v0_6_0.UUID.V5(KafkaClusterIdNamespace, s).asJava())
    }

    /**
     * Version 3 name-based UUID from the string's bytes in the platform default charset. For the
     * same input it differs from the id that from returns, so the two methods cannot stand in for
     * each other.
     */
    def make(s: String): ClusterId = {
      ClusterId(UUID.nameUUIDFromBytes(s.getBytes()))
    }

    /**
     * Draws a version 4 UUID from the ZIO Random service, so a test random service controls the
     * result.
     */
    def random: zio.URIO[Any, ClusterId] = nextUUID.map(wrap)

    // Used to generate idempotent uuid based on the linked kafkaClusterId
    private val KafkaClusterIdNamespace: MUUID = MUUID.fromString("9c8636af-6836-4498-9206-53a08d169284")

  }
  type ClusterId      = ClusterId.Type
  object ClusterPlaygroundFilter extends Subtype[Boolean] with ExtendedSub[Boolean] {
    /**
     * Lifts the plain Boolean codec, so the JSON form is a bare true or false.
     */
    implicit val codec: io.circe.Codec[ClusterPlaygroundFilter] = wrapAll(io.circe.Codec[Boolean])
  }
  type ClusterPlaygroundFilter = ClusterPlaygroundFilter.Type

  object ClusterIndexedFilter extends Subtype[Boolean] {
    implicit val codec: io.circe.Codec[ClusterIndexedFilter] = wrapAll(io.circe.Codec[Boolean])
  }

  type ClusterIndexedFilter = ClusterIndexedFilter.Type
  object ClusterName          extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[ClusterName]     = wrapAll(nonEmptyStringCodec)
    /**
     * Exposed to GraphQL as a plain String by unwrapping the refined value.
     */
    implicit val calibanSchema: Schema[Any, ClusterName] = stringSchema.contramap(Refined.value)
  }
  type ClusterName          = ClusterName.Type

  final case class BootstrapServers(
    value: String
  ) {
    /**
     * Splits on commas and trims each part, so "a:9092, b:9092," gives List("a:9092", "b:9092"),
     * because Java's split drops trailing empty parts. An empty value gives List("").
     */
    def asList: List[String] = value.split(',').map(_.trim).toList

    def anonymized: String = Anonymize.anonymize(value)

  }
  object BootstrapServers      {

    given io.circe.Codec[BootstrapServers] =
      // The decode side always returns Right, so any JSON string becomes a BootstrapServers with
      // no format check. Encoding writes the bare string.
      io.circe.Codec[String].iemap(v => Right(BootstrapServers(v)))(_.value)
    given sttp.tapir.Schema[BootstrapServers] =
      sttp.tapir.Schema.string.as
    given calibanSchema: Schema[Any, BootstrapServers]                                 = stringSchema.contramap(_.value)
    /**
     * Wraps any GraphQL string argument without validation, matching the JSON decoder.
     */
    given calibanArgBuilder: ArgBuilder[BootstrapServers]                              = ArgBuilder[String].map(BootstrapServers.apply)

  }
  object KafkaClusterProperties extends Subtype[String] with ExtendedSub[String] with KafkaProperties

  type KafkaClusterProperties = KafkaClusterProperties.Type

  object KafkaServerCaPem   extends Subtype[String] with ExtendedSub[String] {
    /**
     * Rejects only the exact empty string, so a whitespace-only PEM still passes.
     */
    inline override def assertion: Assertion[String] = Assertion.notEqualTo("")

    /**
     * Wraps the certificate's encoded form.
     */
    def fromCert(certificate: Certificate): KafkaServerCaPem =
      KafkaServerCaPem.unsafe(certificate.encoded)
  }
  type KafkaServerCaPem     = KafkaServerCaPem.Type
  object KafkaAccessCertPem extends Subtype[String] with ExtendedSub[String] {
    inline override def assertion: Assertion[String] = Assertion.notEqualTo("")
  }
  type KafkaAccessCertPem   = KafkaAccessCertPem.Type
  object KafkaAccessKeyPem  extends Subtype[String] with ExtendedSub[String] {
    inline override def assertion: Assertion[String] = Assertion.notEqualTo("")
  }
  type KafkaAccessKeyPem    = KafkaAccessKeyPem.Type

  object Icon          extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[Icon]     = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, Icon] = stringSchema.contramap(Refined.value)
  }
  type Icon          = Icon.Type
  object RegistryName  extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[RegistryName]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, RegistryName]         = stringSchema.contramap(Refined.value)
    /**
     * An empty GraphQL argument makes NonEmptyString.unsafeFrom throw instead of producing a Left.
     * The same holds for every Amazon builder below.
     */
    implicit val argsBuilder: caliban.schema.ArgBuilder[RegistryName] =
      caliban.schema.ArgBuilder.string.map(s => RegistryName.unsafe(NonEmptyString.unsafeFrom(s)))
  }
  type RegistryName  = RegistryName.Type
  object AmazonSecurityType   extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonSecurityType]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonSecurityType]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonSecurityType] =
      caliban.schema.ArgBuilder.string.map(s => AmazonSecurityType.unsafe(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonSecurityType   = AmazonSecurityType.Type
  object AmazonRegion         extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonRegion]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonRegion]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonRegion] =
      caliban.schema.ArgBuilder.string.map(s => AmazonRegion.unsafe(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonRegion         = AmazonRegion.Type
  object AmazonRoleArn        extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonRoleArn]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonRoleArn]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonRoleArn] =
      caliban.schema.ArgBuilder.string.map(s => AmazonRoleArn(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonRoleArn        = AmazonRoleArn.Type
  object AmazonAccessKeyId    extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonAccessKeyId]     = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonAccessKeyId] = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: ArgBuilder[AmazonAccessKeyId]   =
      caliban.schema.ArgBuilder.string.map(s => AmazonAccessKeyId(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonAccessKeyId    = AmazonAccessKeyId.Type
  object AmazonSecretKey      extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonSecretKey]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonSecretKey]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonSecretKey] =
      caliban.schema.ArgBuilder.string.map(s => AmazonSecretKey(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonSecretKey      = AmazonSecretKey.Type
  object AmazonTrustAnchorArn extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonTrustAnchorArn]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonTrustAnchorArn]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonTrustAnchorArn] =
      caliban.schema.ArgBuilder.string.map(s => AmazonTrustAnchorArn(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonTrustAnchorArn = AmazonTrustAnchorArn.Type
  object AmazonProfile        extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonProfile]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonProfile]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonProfile] =
      caliban.schema.ArgBuilder.string.map(s => AmazonProfile.unsafe(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonProfile        = AmazonProfile.Type
  object AmazonProfileArn     extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonProfileArn]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonProfileArn]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonProfileArn] =
      caliban.schema.ArgBuilder.string.map(s => AmazonProfileArn(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonProfileArn     = AmazonProfileArn.Type
  object AmazonCertificate    extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonCertificate]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonCertificate]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonCertificate] =
      caliban.schema.ArgBuilder.string.map(s => AmazonCertificate(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonCertificate    = AmazonCertificate.Type
  object AmazonPrivateKey     extends Subtype[NonEmptyString] with ExtendedSub[NonEmptyString] {
    implicit val codec: io.circe.Codec[AmazonPrivateKey]              = wrapAll(nonEmptyStringCodec)
    implicit val calibanSchema: Schema[Any, AmazonPrivateKey]         = stringSchema.contramap(Refined.value)
    implicit val argsBuilder: caliban.schema.ArgBuilder[AmazonPrivateKey] =
      caliban.schema.ArgBuilder.string.map(s => AmazonPrivateKey(NonEmptyString.unsafeFrom(s)))
  }
  type AmazonPrivateKey     = AmazonPrivateKey.Type
  object ClusterSlugOrWildcard extends Subtype[String] with ExtendedSub[String] {
    /**
     * Allows lowercase letters, digits and hyphens, or a lone "*". For example, "prod-eu-1" and
     * "*" pass, while "Prod", "a*" and "my_cluster" fail. One inline constant feeds the assertion
     * and both Tapir validators, so the three checks cannot drift apart.
     */
    inline private val Pattern     = "^([0-9a-z\\-]+|\\*)$"
    inline override def assertion: Assertion[String] = Assertion.matches(Pattern)
    /**
     * The literal "*" is the second alternative of Pattern.
     */
    val Wildcard: ClusterSlugOrWildcard = wrap("*")
    /**
     * Adds the pattern validator to the derived string schema, so Tapir documents the constraint
     * and enforces it.
     */
    override implicit def tapirSchema(implicit
      schema: sttp.tapir.Schema[String]
    ): sttp.tapir.Schema[ClusterSlugOrWildcard] = schema.as[ClusterSlugOrWildcard].validate(
      sttp.tapir.Validator.pattern(Pattern)
    )
    implicit val tapirCodec: sttp.tapir.Codec[String, ClusterSlugOrWildcard, sttp.tapir.CodecFormat.TextPlain] =
      // On decode, the pattern is checked before the value is wrapped, and a mismatch becomes a
      // Tapir validation error. On encode, the raw string is returned unchanged.
      sttp.tapir.Codec.string.mapValidate(sttp.tapir.Validator.pattern(Pattern))(ClusterSlugOrWildcard.unsafe)(identity)
  }
  type ClusterSlugOrWildcard = ClusterSlugOrWildcard.Type
  /**
   * Alias of the same type, so values pass between the two names without conversion.
   */
  type SlugOrWildcard        = ClusterSlugOrWildcard.Type
  type UUIDOrWildcard        =
    // Accepts a hyphenated 8-4-4-4-12 hex UUID in either case, or "*". Braced or unhyphenated UUID
    // forms fail.
    Refined[String, MatchesRegex["^([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}|\\*)$"]]
  object UUIDOrWildcard        extends RefinedTypeOps[UUIDOrWildcard, String] {
    val Wildcard: UUIDOrWildcard        = UUIDOrWildcard.unsafeFrom("*") // safe to do, because Wildcard matches wildcard regex
    /**
     * UUID.toString always produces the lowercase hyphenated form, which the regex accepts.
     */
    def fromUUID(uuid: UUID): UUIDOrWildcard = UUIDOrWildcard.unsafeFrom(uuid.toString)
  }

  object Color extends Subtype[String] with ExtendedSub[String] {
    /**
     * Requires "#" followed by exactly six hex digits, so "#FFF" and "#ff00ffaa" are rejected.
     */
    inline override def assertion: Assertion[String] = Assertion.matches("^#([0-9a-fA-F]{6})$")
  }
  type Color = Color.Type

  object ClusterSlug extends Subtype[String] with ExtendedSub[String] {
    /**
     * Allows lowercase letters, digits, hyphens and underscores, at least one character. Because
     * of the underscore, some valid slugs are not valid ClusterSlugOrWildcard values.
     */
    inline override def assertion: Assertion[String] = Assertion.matches("^[0-9a-z\\-\\_]+$")
    // Word lists combined into random "adjective-noun" slugs
    val adjectives = Array(
      "autumn",
      "hidden",
      "bitter",
      "misty",
      "silent",
      "empty",
      "dry",
      "dark",
      "summer",
      "icy",
      "delicate",
      "quiet",
      "white",
      "cool",
      "spring",
      "winter",
      "patient",
      "twilight",
      "dawn",
      "crimson",
      "wispy",
      "weathered",
      "blue",
      "billowing",
      "broken",
      "cold",
      "damp",
      "falling",
      "frosty",
      "green",
      "long",
      "late",
      "lingering",
      "bold",
      "little",
      "morning",
      "muddy",
      "old",
      "red",
      "rough",
      "still",
      "small",
      "sparkling",
      "throbbing",
      "shy",
      "wandering",
      "withered",
      "wild",
      "black",
      "holy",
      "solitary",
      "fragrant",
      "aged",
      "snowy",
      "proud",
      "floral",
      "restless",
      "divine",
      "polished",
      "purple",
      "lively",
      "nameless",
      "puffy",
      "fluffy",
      "calm",
      "young",
      "golden",
      "avenging",
      "ancestral",
      "ancient",
      "argent",
      "reckless",
      "daunting",
      "short",
      "rising",
      "strong",
      "timber",
      "tumbling",
      "silver",
      "dusty",
      "celestial",
      "cosmic",
      "crescent",
      "double",
      "far",
      "half",
      "inner",
      "milky",
      "northern",
      "southern",
      "eastern",
      "western",
      "outer",
      "terrestrial",
      "huge",
      "deep",
      "epic",
      "titanic",
      "mighty",
      "powerful"
    )

    /**
     * Second word list. Each entry is lowercase letters only, so any adjective-noun pair matches
     * the slug assertion.
     */
    val nouns = Array(
      "waterfall",
      "river",
      "breeze",
      "moon",
      "rain",
      "wind",
      "sea",
      "morning",
      "snow",
      "lake",
      "sunset",
      "pine",
      "shadow",
      "leaf",
      "dawn",
      "glitter",
      "forest",
      "hill",
      "cloud",
      "meadow",
      "glade",
      "bird",
      "brook",
      "butterfly",
      "bush",
      "dew",
      "dust",
      "field",
      "flower",
      "firefly",
      "feather",
      "grass",
      "haze",
      "mountain",
      "night",
      "pond",
      "darkness",
      "snowflake",
      "silence",
      "sound",
      "sky",
      "shape",
      "surf",
      "thunder",
      "violet",
      "wildflower",
      "wave",
      "water",
      "resonance",
      "sun",
      "wood",
      "dream",
      "cherry",
      "tree",
      "fog",
      "frost",
      "voice",
      "paper",
      "frog",
      "smoke",
      "star",
      "sierra",
      "castle",
      "fortress",
      "tiger",
      "day",
      "sequoia",
      "cedar",
      "wrath",
      "blessing",
      "spirit",
      "nova",
      "storm",
      "burst",
      "protector",
      "drake",
      "dragon",
      "knight",
      "fire",
      "king",
      "jungle",
      "queen",
      "giant",
      "elemental",
      "throne",
      "game",
      "weed",
      "stone",
      "apogee",
      "bang",
      "cluster",
      "corona",
      "cosmos",
      "equinox",
      "horizon",
      "light",
      "nebula",
      "solstice",
      "spectrum",
      "universe",
      "magnitude",
      "parallax"
    )

    /**
     * Uses the global scala.util.Random outside ZIO, so the result can't be seeded through the ZIO
     * environment. Nothing here prevents two calls from returning the same slug.
     */
    def randomUnsafe: ClusterSlug = {
      // nextInt(length) yields an index from 0 to length - 1, which is always within bounds for a
      // non-empty array.
      def pickRandomlyFrom(array: Array[String]) = array(scala.util.Random.nextInt(array.length))

      ClusterSlug.unsafe(s"${pickRandomlyFrom(adjectives)}-${pickRandomlyFrom(nouns)}")
    }

    /**
     * The effectful version: it draws the adjective first, then the noun, each from the ZIO Random
     * service. A test random service therefore makes the slug reproducible.
     */
    def zioRandom = {
      // nextIntBounded(length) gives an index from 0 to length - 1, which then selects the word.
      def pickRandomFrom(array: Array[String]) = ZIO.random.flatMap(_.nextIntBounded(array.length).map(array(_)))

      for {
        adjective <- pickRandomFrom(adjectives)
        noun      <- pickRandomFrom(nouns)
      } yield ClusterSlug.unsafe(s"$adjective-$noun")
    }

    def fromResourceName(resourceName: ResourceName): ClusterSlug.Type = ClusterSlug.unsafe(resourceName)
  }
  type ClusterSlug = ClusterSlug.Type
  object Properties extends Subtype[Map[String, String]] with UnsafeSub[Map[String, String]] {

    /**
     * The map with no entries, returned for blank input and also what show renders as "".
     */
    val empty: Type = Properties(Map.empty)
    /**
     * Blank input, meaning empty or whitespace only, returns empty without parsing. Any other
     * input goes through java.util.Properties.load, so "#" comments, ":" separators and line
     * continuations follow that format. Using closes the reader and turns any exception from load
     * into a Failure.
     */
    def from(s: String): Try[Properties] =
      if (s.isBlank) Success(empty)
      else
        Using(
          new StringReader(s)
        ) { reader =>
          val props = new java.util.Properties()
          props.load(reader)
          // Entries are sorted by key before the map is built. For example, "b=2\na=1" yields a->1
          // then b->2.
          Properties(props.asScala.toSeq.sortBy(_._1).toMap)
        }

    implicit final class PropertiesOps(private val self: Properties) extends AnyVal {
      /**
       * Writes each entry as key=value, one per line, with no escaping. A key or value that holds
       * a newline, "=" or ":" can therefore read back differently through from.
       */
      def show: String = self
        .map { case (k, v) => s"$k=$v" }
        .mkString("\n")

      /**
       * Right-biased merge: on a duplicate key the entry from otherProperties wins, so {a=1}
       * concatenated with {a=2} gives {a=2}.
       */
      def concatProperties(otherProperties: Properties): Properties = unsafe(
        Properties.unwrap(self) ++ Properties.unwrap(otherProperties)
      )
    }

    /**
     * GraphQL output is the show text rather than an object.
     */
    implicit lazy val schema: Schema[Any, Properties] = stringSchema.contramap(m => m.show)
    /**
     * Parses the string argument with from. A parse failure becomes an ExecutionError carrying the
     * exception's text.
     */
    implicit lazy val argBuilder: ArgBuilder[Properties] = ArgBuilder.string.flatMap(from(_).toEither.left.map(error => ExecutionError(error.toString)))
    given io.circe.Encoder[Properties] =
      // JSON form is a single string in show format.
      io.circe.Encoder.encodeString.contramap[Properties](_.show)
    given io.circe.Decoder[Properties] =
      // emapTry turns a failed parse into a circe decoding failure.
      io.circe.Decoder.decodeString.emapTry(from)

    given sttp.tapir.Schema[Properties] =
      // A failed parse maps to None through toOption, which makes the Tapir mapping reject the
      // value. Encoding uses show.
      sttp.tapir.Schema.schemaForString.map[Properties](from(_).toOption)(_.show)

  }
  type Properties = Properties.Type

}
