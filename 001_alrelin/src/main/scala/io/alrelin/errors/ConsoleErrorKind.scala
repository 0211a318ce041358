/*
 * Defines a closed set of error categories as an enumeratum enum, so each kind can be listed or
 * looked up by name.
 */
package io.alrelin.errors

import enumeratum.{Enum, EnumEntry}

object ConsoleErrorKind extends Enum[ConsoleErrorKind] {
  case object ExternalError extends ConsoleErrorKind
  case object InternalError extends ConsoleErrorKind
  case object NotFound extends ConsoleErrorKind
  case object Unauthorized extends ConsoleErrorKind
  case object Forbidden extends ConsoleErrorKind
  case object BadRequest extends ConsoleErrorKind
  case object Conflict extends ConsoleErrorKind
  case object TooManyRequest extends ConsoleErrorKind

  /**
   * findValues gathers the case objects declared above, in declaration order.
   */
  override def values: IndexedSeq[ConsoleErrorKind] = findValues

}

sealed trait ConsoleErrorKind extends EnumEntry
