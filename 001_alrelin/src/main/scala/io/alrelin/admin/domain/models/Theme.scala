/*
 * Three theme choices that round-trip through circe JSON and a Postgres enum column.
 */
package io.alrelin.admin.domain.models

import doobie.util.meta.Meta
import enumeratum.EnumEntry.{Lowercase, Snakecase}
import enumeratum._

sealed trait Theme extends EnumEntry with Snakecase with Lowercase
object Theme extends Enum[Theme] with CirceEnum[Theme] {

  case object System extends Theme
  case object Light  extends Theme
  case object Dark   extends Theme

  override def values: IndexedSeq[Theme] = findValues

  implicit val doobieMeta: Meta[Theme] =
    // Reads database labels case-insensitively and writes entryName, so Dark is stored as "dark".
    doobie.postgres.implicits.pgEnumStringOpt("cdk_admin.theme", withNameInsensitiveOption, _.entryName)
}
