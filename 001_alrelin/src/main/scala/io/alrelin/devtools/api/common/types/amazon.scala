/*
 * Declares zio-prelude subtypes for schema identifiers: version ids wrap any UUID without checks,
 * while schema names reject the empty string.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.*
import memeid4s.UUID
import zio.prelude.*

object amazon:
  object SchemaVersionId extends Subtype[UUID] with ExtendedSub[UUID]
  type SchemaVersionId = SchemaVersionId.Type

  object SchemaName extends Subtype[String] with ExtendedSub[String]:
    override inline def assertion = Assertion.notEqualTo("")
  type SchemaName = SchemaName.Type
