/*
 * Closed set of three upsert outcomes that Circe encodes and decodes as JSON strings of their
 * names, through enumeratum.
 */
package io.alrelin.admin.domain.models

import enumeratum.{CirceEnum, Enum, EnumEntry}

sealed trait UpsertResult extends EnumEntry

object UpsertResult extends Enum[UpsertResult] with CirceEnum[UpsertResult] {

  case object Created extends UpsertResult
  case object Updated extends UpsertResult
  case object NotChanged extends UpsertResult

  /**
   * findValues gathers the case objects at compile time, so a new outcome joins values
   * automatically.
   */
  val values: IndexedSeq[UpsertResult] = findValues
}
