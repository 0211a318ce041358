/*
 * Lists the supported schema formats, with a string-based tapir schema and circe codecs keyed on
 * the exact case name.
 */
package io.alrelin.core.domain.selfserve

import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

enum SchemaFormat {
  case AVRO, JSON, PROTOBUF
}

object SchemaFormat {
  given Schema[SchemaFormat] = Schema.derivedEnumeration[SchemaFormat].defaultStringBased
  given Encoder[SchemaFormat] =
    Encoder.encodeString.contramap[SchemaFormat](_.toString)
  given Decoder[SchemaFormat] =
    // An unknown string such as "Avro" fails with the message listing [AVRO, JSON, PROTOBUF].
    Decoder.decodeString.emap(s =>
      SchemaFormat.values
        .find(_.toString == s)
        .toRight(s"got $s expected one of ${SchemaFormat.values.mkString("[", ", ", "]")}")
    )
}
