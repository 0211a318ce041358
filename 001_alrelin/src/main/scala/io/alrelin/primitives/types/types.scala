/*
 * Declares identifier subtypes over non-empty strings and count subtypes over Int. It also defines
 * an RGB color that converts to and from hex text, and refined wrappers for URLs, ports, regexes
 * and usernames.
 */
package io.alrelin.primitives.types

import eu.timepit.refined.api.Refined
import eu.timepit.refined.boolean.Not
import eu.timepit.refined.collection.Empty
import eu.timepit.refined.numeric.Interval
import eu.timepit.refined.string
import zio.prelude.Subtype

object ClusterVersion extends Subtype[String Refined Not[Empty]]
type ClusterVersion = ClusterVersion.Type

object BrokerId extends Subtype[String Refined Not[Empty]]
type BrokerId = BrokerId.Type

object UserHash extends Subtype[String Refined Not[Empty]]
type UserHash = UserHash.Type

object AclConsumerGroupCount extends Subtype[Int]
type AclConsumerGroupCount = AclConsumerGroupCount.Type

object AclTopicCount extends Subtype[Int]
type AclTopicCount = AclTopicCount.Type

object AclUserCount extends Subtype[Int]
type AclUserCount = AclUserCount.Type

object AclCount extends Subtype[Int]
type AclCount = AclCount.Type

/** An RGB color, written as "#rrggbb". */
final case class Color(red: Int, green: Int, blue: Int) {
  /**
   * Each channel is printed as two lowercase hex digits, e.g. Color(255, 8, 0) gives "#ff0800".
   */
  def toHexString: String = f"#$red%02x$green%02x$blue%02x"
}

object Color {
  private val HexColor = "#([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})".r

  /**
   * A Regex pattern in a match must cover the whole string, so the input must be "#" and exactly
   * six hex digits in either case. "#FF0800" gives Color(255, 8, 0), while "ff0800" gives Left.
   */
  def fromHexString(value: String): Either[String, Color] = value match {
    case HexColor(r, g, b) => Right(Color(Integer.parseInt(r, 16), Integer.parseInt(g, 16), Integer.parseInt(b, 16)))
    case _                 => Left(s"$value is not a valid color")
  }
}

final case class Url(nes: String Refined string.Url)

/**
 * Accepts 0 through 65535, both ends included.
 */
final case class Port(value: Int Refined Interval.Closed[0, 65535])

final case class Regex(regex: String Refined Not[Empty])

final case class Username(nes: String Refined Not[Empty])
