package io.alrelin.common.utils

import java.util.UUID

/** Extractors for pattern matching on strings. */
object Matcher {

  /** Matches a string in the standard UUID text form, e.g. `case UUIDString(uuid) =>`. */
  object UUIDString {
    private val StandardForm = "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}".r
    def unapply(value: String): Option[UUID] = Option.when(StandardForm.matches(value))(UUID.fromString(value))
  }
}
