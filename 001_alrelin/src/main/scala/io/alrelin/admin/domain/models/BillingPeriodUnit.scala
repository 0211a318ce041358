/*
 * Enumerates billing period units, with JSON support both as lowercase strings and as a derived
 * object form.
 */
package io.alrelin.admin.domain
package models

import enumeratum._
import io.circe._
import io.circe.derivation.{Configuration, ConfiguredCodec, ConfiguredEncoder}

sealed trait BillingPeriodUnit
  extends Product
  with Serializable
  with EnumEntry
  with EnumEntry.Lowercase

object BillingPeriodUnit
  extends Enum[BillingPeriodUnit]
  with CirceEnum[BillingPeriodUnit] {
  case object Month extends BillingPeriodUnit
  case object Year extends BillingPeriodUnit

  /**
   * findValues gathers both case objects in declaration order.
   */
  override def values: IndexedSeq[BillingPeriodUnit] = findValues

  /**
   * Unlike the string codec from CirceEnum, this and the encoder below produce JSON objects; each
   * is derived on first access.
   */
  lazy val codec: Codec.AsObject[BillingPeriodUnit] = ConfiguredCodec.derived(using Configuration.default)

  lazy val encoder: Encoder.AsObject[BillingPeriodUnit] = ConfiguredEncoder.derived(using Configuration.default)

}
