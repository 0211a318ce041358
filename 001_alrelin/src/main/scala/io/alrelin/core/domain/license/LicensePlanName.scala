/*
 * Closed set of license plan names, read and written as lowercase strings such as "trial", both as
 * JSON values and as JSON map keys.
 */
package io.alrelin.core.domain.license

import enumeratum._

sealed trait LicensePlanName extends EnumEntry
  with EnumEntry.Lowercase

object LicensePlanName extends Enum[LicensePlanName]
  with CirceEnum[LicensePlanName]
  with CirceKeyEnum[LicensePlanName] {
  case object Free extends LicensePlanName

  case object Trial extends LicensePlanName

  case object Enterprise extends LicensePlanName

  /**
   * findValues collects the case objects declared above in declaration order, so adding a plan
   * only needs a new case object.
   */
  override val values: IndexedSeq[LicensePlanName] = LicensePlanName.findValues
}
