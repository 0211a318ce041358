/*
 * Defines the closed set of alert delivery media, Slack and Teams, whose lowercase names serve as
 * the one string form used for JSON, Tapir endpoint codecs and a Postgres enum column.
 */
package io.alrelin.admin.domain.models.alerting

import doobie.util.meta.Meta
import enumeratum.EnumEntry.Lowercase
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import doobie.postgres.implicits._

sealed trait Medium extends EnumEntry with Lowercase
object Medium extends Enum[Medium] with CirceEnum[Medium] with TapirCodecEnumeratum {
  final case object Slack extends Medium
  final case object Teams extends Medium

  override def values: IndexedSeq[Medium] = findValues

  /**
   * Reads the Postgres medium_type enum case-insensitively, so a stored label such as SLACK maps
   * to Slack, and writes the lowercase entry name, such as teams.
   */
  implicit val doobieMeta: Meta[Medium] = pgEnumStringOpt[Medium]("medium_type", Medium.withNameInsensitiveOption, _.entryName.toLowerCase)

}
