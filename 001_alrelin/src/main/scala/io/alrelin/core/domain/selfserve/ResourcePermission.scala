/*
 * Defines the two access levels, READ and WRITE, with circe JSON codecs and a doobie column
 * mapping.
 */
package io.alrelin.core.domain.selfserve

import doobie.Meta
import enumeratum.*

sealed trait ResourcePermission extends EnumEntry.Uppercase
case object ResourcePermission extends Enum[ResourcePermission] with CirceEnum[ResourcePermission] {
  override val values: IndexedSeq[ResourcePermission] = findValues

  case object Read  extends ResourcePermission
  case object Write extends ResourcePermission

  /**
   * Writes the uppercase entry name and reads case-insensitively, so "read" becomes Read. An
   * unknown string fails with a message.
   */
  implicit val doobieMeta: Meta[ResourcePermission] = Meta[String]
    .tiemap[ResourcePermission](s =>
      ResourcePermission.withNameInsensitiveOption(s).toRight(s"$s is not a valid ResourcePermission")
    )(e => e.entryName)
}
