/*
 * Supplies circe JSON encoders and decoders for the primitive wrapper types, mostly by reusing
 * circe-refined codecs for non-empty strings, URL strings or bounded ints and mapping to or from
 * each wrapper. The count codecs all derive from one plain Int codec through wrapAll, and colors
 * decode only from JSON strings.
 */
package io.alrelin.primitives.types

import eu.timepit.refined.api.Refined
import eu.timepit.refined.boolean.Not
import eu.timepit.refined.collection.Empty
import eu.timepit.refined.numeric.Interval
import eu.timepit.refined.string
import io.circe._
import io.circe.refined._

package object circe {

  /**
   * Only builds the message; the color decoder turns any Left into a DecodingFailure with the
   * cursor history.
   */
  private def notAValidColor[A](tpe: String): Left[String, A] =
    Left(s"$tpe is not a valid color")

  /**
   * Decoding rejects an empty string before wrap runs; encoding passes the value through identity
   * as a non-empty refined string.
   */
  implicit val encoderClusterVersion: Encoder[ClusterVersion] = Encoder[String Refined Not[Empty]].contramap(identity)
  implicit val decoderClusterVersion: Decoder[ClusterVersion] = Decoder[String Refined Not[Empty]].map(ClusterVersion.wrap(_))

  implicit val encoderBrokerId: Encoder[BrokerId] = Encoder[String Refined Not[Empty]].contramap(identity)
  implicit val decoderBrokerId: Decoder[BrokerId] = Decoder[String Refined Not[Empty]].map(BrokerId.wrap(_))

  implicit val encoderUserHash: Encoder[UserHash] = Encoder[String Refined Not[Empty]].contramap(identity)
  implicit val decoderUserHash: Decoder[UserHash] = Decoder[String Refined Not[Empty]].map(UserHash.wrap(_))

  /**
   * Not implicit; each wrapAll below receives it explicitly.
   */
  val intCodec = Codec.from[Int](Decoder.decodeInt, Encoder.encodeInt)

  implicit val aclConsumerGroupCountCodec: Codec[AclConsumerGroupCount] =
    AclConsumerGroupCount.wrapAll(intCodec)

  implicit val aclTopicCountCodec: Codec[AclTopicCount] =
    AclTopicCount.wrapAll(intCodec)

  implicit val aclUserCountCodec: Codec[AclUserCount] =
    AclUserCount.wrapAll(intCodec)

  implicit val aclCodec: Codec[AclCount] =
    AclCount.wrapAll(intCodec)

  /**
   * Folds over all six JSON kinds, and only a string reaches Color.fromHexString, so the number 5
   * fails with "a number is not a valid color".
   */
  implicit val colorCodec: Codec[Color] = Codec.from[Color](
    cursor =>
      cursor.value
        .fold(
          notAValidColor("null"),
          _ => notAValidColor("a boolean"),
          _ => notAValidColor("a number"),
          Color.fromHexString,
          _ => notAValidColor("an array"),
          _ => notAValidColor("an object")
        )
        .left
        .map(error => DecodingFailure(error, cursor.history)),
    color => Json.fromString(color.toHexString)
  )

  implicit val urlCodec: Codec[Url] = Codec.from[Url](
    Decoder[String Refined string.Url].map(s => Url(s)),
    Encoder[String Refined string.Url].contramap(_.nes)
  )
  /**
   * Both bounds are inclusive: 0 and 65535 decode, while -1 and 70000 fail.
   */
  implicit val portCodec: Codec[Port] = Codec.from[Port](
    Decoder[Int Refined Interval.Closed[0, 65535]].map(p => Port(p)),
    Encoder[Int Refined Interval.Closed[0, 65535]].contramap(_.value)
  )
  /**
   * Decoding checks only that the string is non-empty before Regex is built; encoding writes the
   * regex string back out.
   */
  implicit val regexCodec: Codec[Regex] = Codec.from[Regex](
    Decoder[String Refined Not[Empty]].map(Regex(_)),
    Encoder[String Refined Not[Empty]].contramap(_.regex)
  )
  implicit val usernameCodec: Codec[Username] = Codec.from[Username](
    Decoder[String Refined Not[Empty]].map(s => Username(s)),
    Encoder[String Refined Not[Empty]].contramap(_.nes)
  )
}
