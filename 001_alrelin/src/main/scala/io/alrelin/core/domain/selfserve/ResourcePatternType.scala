/*
 * A two-value enumeration with JSON, Tapir and Doobie codecs, so its uppercase names serve both
 * the HTTP API and the database.
 */
package io.alrelin.core.domain.selfserve

import doobie.util.meta.Meta
import enumeratum._
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Uppercase makes entryName, for example, "LITERAL".
 */
sealed trait ResourcePatternType extends EnumEntry with EnumEntry.Uppercase

case object ResourcePatternType extends Enum[ResourcePatternType] with CirceEnum[ResourcePatternType] with TapirCodecEnumeratum {

  case object Literal extends ResourcePatternType
  case object Prefixed extends ResourcePatternType

  val values = IndexedSeq(Literal, Prefixed)

  implicit val doobieMeta: Meta[ResourcePatternType] =
    // Reads match names in any case, so "prefixed" becomes Prefixed; unknown strings fail with the
    // message; writes store the uppercase entryName.
    Meta[String].tiemap(s => ResourcePatternType.withNameInsensitiveOption(s).toRight(s"$s is not a valid ResourcePatternType"))(_.entryName)
}
