package io.alrelin.core.domain.catalog

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.Codec.PlainCodec
import sttp.tapir.{Codec, Schema}

trait LabelKey {
  def isUserDefined: Boolean
  def isEditable: Boolean
}
object LabelKey {
  val AlrelinPackageRegex = """^alrelin.io/(.+)$""".r

  given Schema[Map[LabelKey, String]] = Schema.schemaForMap[LabelKey, String] {
    // Must match AlrelinDefinedLabelKey.toString so schema and wire keys agree.
    case AlrelinDefinedLabelKey(value) => s"alrelin.io/${value.entryName}"
    case UserDefinedLabelKey(value)      => value
  }

  given PlainCodec[LabelKey] = Codec.string.mapEither(extractLabelKey)(_.toString)

  /**
   * An unknown prefixed key yields None, failing the whole map decode.
   */
  implicit lazy val labelKeyDecoder: KeyDecoder[LabelKey] = KeyDecoder.instance[LabelKey](value => extractLabelKey(value).toOption)

  /**
   * Generic over subtypes, so maps keyed by either key class encode in the same toString form.
   */
  implicit def labelKeyEncoder[T <: LabelKey]: KeyEncoder[T] = KeyEncoder.instance[T] { x =>
    x.toString
  }

  implicit lazy val keyDecoder: Decoder[LabelKey] = Decoder.decodeString.emap(extractLabelKey)
  implicit lazy val keyEncoder: Encoder[LabelKey]   = Encoder.encodeString.contramap(_.toString)

  given Schema[LabelKey] = Schema.string[LabelKey]

  /**
   * For example, "alrelin.io/Description" gives the Description key and "alrelin.io/Foo" gives
   * Left. Any string without the prefix is a user key.
   */
  def extractLabelKey(value: String): Either[String, LabelKey] = {
    value match {
      case AlrelinPackageRegex(label) =>
        AlrelinLabel
          .withNameEither(label)
          .map(_.label)
          .left
          .map(_.toString)
      case _                            => Right(UserDefinedLabelKey(value))
    }
  }

  /**
   * Filters only user labels from the map
   */
  def userLabels(map: Map[LabelKey, String]): Map[UserDefinedLabelKey, String] = map.collect { case (key: UserDefinedLabelKey, value) =>
    (key, value)
  }
  def alrelinLabels(map: Map[LabelKey, String]): Map[AlrelinDefinedLabelKey, String] =
    map.collect { case (key: AlrelinDefinedLabelKey, value) =>
      (key, value)
    }

  /**
   * Filters only editable labels
   */
  def editableLabels(map: Map[LabelKey, String]): Map[LabelKey, String] = map.collect {
    case (key, value) if key.isEditable => (key, value)
  }

  /**
   * User keys rank before Alrelin keys. LabelKey is not sealed, so any other implementation
   * throws MatchError here.
   */
  def ordinal(key: LabelKey): Int =
    key match {
      case _: UserDefinedLabelKey => 0
      case _: AlrelinDefinedLabelKey => 1
    }
}
