package io.alrelin.admin.domain.models

/** A stored certificate; `encoded` is its PEM text. */
final case class Certificate(encoded: String)
