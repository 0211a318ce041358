/*
 * Enumerates integer-coded access levels, encoded as their number both in JSON and in an integer
 * database column.
 */
package io.alrelin.admin.domain.models

import enumeratum.values.{IntCirceEnum, IntEnum, IntEnumEntry}
import doobie.Meta as DbMeta

sealed abstract class AccessLevel(val value: Int) extends IntEnumEntry

object AccessLevel
    extends IntEnum[AccessLevel]
    with IntCirceEnum[AccessLevel] {
  case object Anonymous          extends AccessLevel(0)
  case object BillingUser        extends AccessLevel(1)
  case object TechnicalManager   extends AccessLevel(2)
  case object Admin              extends AccessLevel(3)
  case object SubscriptionAdmin  extends AccessLevel(4)

  val values = findValues

  given accessLevelMeta: DbMeta[AccessLevel] =
    // An unmapped number such as 5 becomes a Left reading "Unknown access level 5", so decoding
    // that row fails.
    DbMeta[Int].tiemap(i => withValueOpt(i).toRight(s"Unknown access level $i"))(_.value)
}
