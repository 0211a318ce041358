/*
 * EncryptedString is a zio-prelude subtype of String, still usable wherever a String is expected.
 */
package io.alrelin.core.service.crypto

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object types {
  object EncryptedString extends Subtype[String] with ExtendedSub[String]
  type EncryptedString = EncryptedString.Type
}
