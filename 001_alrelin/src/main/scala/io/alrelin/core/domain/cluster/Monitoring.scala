package io.alrelin.core.domain.cluster

import io.circe.{Codec, Decoder, Encoder, JsonObject}
import zio.prelude.Subtype

/**
 * A cluster's monitoring settings, kept as the JSON object they were given in.
 */
object Monitoring extends Subtype[JsonObject] {
  implicit val codec: Codec[Monitoring] = wrapAll(Codec.from(Decoder.decodeJsonObject, Encoder.encodeJsonObject))
}
type Monitoring = Monitoring.Type
