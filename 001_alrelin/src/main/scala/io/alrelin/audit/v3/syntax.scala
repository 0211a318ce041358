/*
 * Extension methods render values or options as metadata-and-spec JSON.
 */
package io.alrelin.audit.v3

import io.circe.Json
import io.circe.syntax.EncoderOps

object syntax:
  extension [T: ToMetadataAndSpec](t: T)
    def asMetadataAndSpecJson: Json = summon[ToMetadataAndSpec[T]].toMetadataAndSpec(t).asJson

  extension [T: ToMetadataAndSpec](t: Option[T])
    /**
     * A None option encodes as a bare JSON null, not as the None instance's object of two nulls.
     */
    def asMetadataAndSpecJson: Json =
      t.map(x => summon[ToMetadataAndSpec[T]].toMetadataAndSpec(x)).asJson
