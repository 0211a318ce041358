package io.alrelin.common.utils

import java.util.UUID
import scala.util.Try

/** Extractors for pattern matching on strings. */
object Matcher {

  /** Matches a string in the standard UUID text form, e.g. `case UUIDString(uuid) =>`. */
  object UUIDString {
    def unapply(value: String): Option[UUID] = Try(UUID.fromString(value)).toOption
  }
}
