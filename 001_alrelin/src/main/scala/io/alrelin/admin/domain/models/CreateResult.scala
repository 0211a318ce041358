/*
 * Models a create request's two outcomes, which are written to JSON and the Tapir schema as the
 * bare case name.
 */
package io.alrelin.admin.domain.models

import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

import scala.util.Try

enum CreateResult {
  case Created, AlreadyExist
}

object CreateResult {
  // Json
  given Encoder[CreateResult] = Encoder.encodeString.contramap(_.toString)

  given Decoder[CreateResult] = Decoder.decodeString.emap { str =>
    // valueOf throws on an unknown name, so an input such as "Done" fails decoding with a message
    // listing Created, AlreadyExist.
    Try(CreateResult.valueOf(str)).toEither.left.map(_ =>
      s"$str isn't a member of ${CreateResult.values.mkString(", ")}"
    )
  }

  // Tapir
  given schema: Schema[CreateResult] = Schema.derivedEnumeration[CreateResult]()
}
