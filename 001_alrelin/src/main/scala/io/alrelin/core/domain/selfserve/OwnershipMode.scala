/*
 * Defines the ownership mode enum with a circe JSON codec and a tapir schema, both using plain
 * strings.
 */
package io.alrelin.core.domain.selfserve

import io.circe.Codec
import io.circe.derivation.ConfiguredEnumCodec
import sttp.tapir.Schema

enum OwnershipMode:
  case ALL, LIMITED

object OwnershipMode:
  given Codec[OwnershipMode] = ConfiguredEnumCodec.derive()
  /**
   * API schemas show this as a string limited to the values ALL and LIMITED.
   */
  given Schema[OwnershipMode] = Schema.derivedEnumeration[OwnershipMode].defaultStringBased
