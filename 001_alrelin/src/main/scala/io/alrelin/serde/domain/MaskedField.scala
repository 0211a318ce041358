package io.alrelin.serde.domain

/** A field of a record whose value is masked, named by its path, e.g. "customer.email". */
final case class MaskedField(path: String)
