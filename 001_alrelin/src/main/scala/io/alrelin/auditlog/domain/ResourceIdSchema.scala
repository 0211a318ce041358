/*
 * Works out a resource id's shape by encoding it with its own circe codec and reading back the
 * JSON keys.
 */
package io.alrelin.auditlog.domain

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
final case class ResourceIdSchema(`type`: String, fields: Set[String])

object ResourceIdSchema {
  implicit val codec: Codec[ResourceIdSchema] = ConfiguredCodec.derived(using Configuration.default)

  def apply(resourceId: ResourceId): ResourceIdSchema = {
    // Throws unless the id encodes to a JSON object with a string "type" field; for example, keys
    // type, a and b yield fields {a, b}.
    val json = ResourceId.codec
      .apply(resourceId)
      .asObject
      .getOrElse(throw new RuntimeException("ResourceId did not serialize to a JSON object"))

    // The schema's fields are every top-level key of the serialized id except the "type" discriminator
    ResourceIdSchema(
      `type` = json
        .apply("type")
        .flatMap(_.asString)
        .getOrElse(throw new RuntimeException("ResourceId JSON serialization ave no type field")),
      fields = json.toMap.keySet - "type"
    )
  }
}
