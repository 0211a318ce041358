/*
 * Gives every enum mixing this in a cats Order that compares entries alphabetically by entryName.
 */
package io.alrelin.auditlog.domain

import cats.Order
import enumeratum.EnumEntry

trait CatsOrderForEnum[T <: EnumEntry] {
  final implicit val order: Order[T] = Order.from((l, r) => implicitly[Order[String]].compare(l.entryName, r.entryName))
}
