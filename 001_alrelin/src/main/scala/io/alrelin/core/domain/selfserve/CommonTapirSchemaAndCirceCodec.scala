/*
 * Supplies a circe encoder and decoder and a tapir schema for maps from LabelKey to String, so
 * these maps travel as JSON objects and are documented as open objects with string values.
 */
package io.alrelin.core.domain.selfserve

import sttp.tapir.Schema
import sttp.tapir.SchemaType
import io.circe.Encoder
import io.circe.Decoder
import io.alrelin.core.domain.catalog.LabelKey

object CommonTapirSchemaAndCirceCodec {

  /**
   * encodeMap compiles only if a KeyEncoder[LabelKey] is in implicit scope.
   */
  given Encoder[Map[LabelKey, String]] =
    Encoder
      .encodeMap[LabelKey, String]
  /**
   * decodeMap needs a KeyDecoder[LabelKey]; a key it cannot parse makes decoding fail.
   */
  given Decoder[Map[LabelKey, String]] =
    Decoder
      .decodeMap[LabelKey, String]
  // Open product schema whose field names are the label keys rendered as strings
  given Schema[Map[LabelKey, String]] = Schema(
    SchemaType.SOpenProduct(Nil, Schema.schemaForString)(
      _.map { case (k, v) =>
        (k.toString(), v)
      }
    ),
    Some(Schema.SName("Map", List("io.alrelin.core.domain.catalog.LabelKey", "java.lang.String")))
  )

}
