/*
 * Lists the schema compatibility levels and gives them a tapir schema, an encoder and a decoder
 * that all use the case name as the JSON string.
 */
package io.alrelin.core.domain.selfserve

import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

enum SchemaCompatibility {
  case NONE, BACKWARD, BACKWARD_TRANSITIVE, FORWARD, FORWARD_TRANSITIVE, FULL, FULL_TRANSITIVE
}

object SchemaCompatibility {

  given Schema[SchemaCompatibility] = Schema.derivedEnumeration[SchemaCompatibility].defaultStringBased
  given Encoder[SchemaCompatibility] =
    Encoder.encodeString.contramap[SchemaCompatibility](_.toString)
  given Decoder[SchemaCompatibility] =
    // Matching is exact and case-sensitive, so "backward" fails with a message listing all seven
    // accepted names.
    Decoder.decodeString.emap(s =>
      SchemaCompatibility.values
        .find(_.toString == s)
        .toRight(s"got $s expected one of ${SchemaCompatibility.values.mkString("[", ", ", "]")}")
    )
}
