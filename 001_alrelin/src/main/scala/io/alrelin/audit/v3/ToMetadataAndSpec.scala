/*
 * A type class turns a value into metadata and spec JSON, carried by an encodable case class.
 */
package io.alrelin.audit.v3

import io.circe.syntax.EncoderOps
import io.circe.{Encoder, Json}

final case class MetadataAndSpec(metadata: Json, spec: Json) derives Encoder

trait ToMetadataAndSpec[T]:
  def toMetadataAndSpec(t: T): MetadataAndSpec

object ToMetadataAndSpec:
  given ToMetadataAndSpec[None.type] with
    def toMetadataAndSpec(t: None.type): MetadataAndSpec = MetadataAndSpec(metadata = Json.Null, spec = Json.Null)

  /**
   * Builds an instance from a function that returns both parts, encoding each part with its own
   * circe Encoder.
   */
  def instance[T, Metadata: Encoder, Spec: Encoder](f: T => (Metadata, Spec)): ToMetadataAndSpec[T] = (t: T) =>
    val (metadata, spec) = f(t)
    MetadataAndSpec(metadata.asJson, spec.asJson)
