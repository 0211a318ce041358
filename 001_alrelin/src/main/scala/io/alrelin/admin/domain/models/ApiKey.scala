/*
 * Pairs an API key's public part with a hash string.
 */
package io.alrelin.admin.domain.models

final case class ApiKey(
    publicPart: String,
    hash: String
)
