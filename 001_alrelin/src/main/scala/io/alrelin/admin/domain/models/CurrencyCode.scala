/*
 * Defines the two supported currencies as an enumeratum enum whose names serialize in uppercase,
 * with JSON support from CirceEnum plus separately derived object-shaped codecs.
 */
package io.alrelin.admin.domain.models

import enumeratum._
import io.circe._
import io.circe.derivation.{Configuration, ConfiguredCodec, ConfiguredEncoder}

/**
 * Uppercase makes each entryName upper-case, so Eur reads and writes as "EUR".
 */
sealed trait CurrencyCode extends EnumEntry with EnumEntry.Uppercase

object CurrencyCode extends Enum[CurrencyCode] with CirceEnum[CurrencyCode] {

  final case object Eur extends CurrencyCode
  final case object Usd extends CurrencyCode

  /**
   * findValues collects the case objects in declaration order.
   */
  override def values: IndexedSeq[CurrencyCode] = findValues

  /**
   * Derived codecs encode objects keyed by constructor name, unlike CirceEnum's plain string form.
   */
  lazy val codec: Codec.AsObject[CurrencyCode] = ConfiguredCodec.derived(using Configuration.default)
  lazy val encoder: Encoder.AsObject[CurrencyCode] = ConfiguredEncoder.derived(using Configuration.default)

}
