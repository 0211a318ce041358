// Stand-in for tapir-enumeratum (not served by the registry here): a tapir schema for enumeratum
// enums that accepts only the enum's entry names, with only the members this project calls.
package sttp.tapir.codec.enumeratum

import enumeratum.{Enum, EnumEntry}
import sttp.tapir.{Schema, Validator}

trait TapirCodecEnumeratum {
  implicit def schemaForEnumEntry[E <: EnumEntry](implicit `enum`: Enum[E]): Schema[E] =
    Schema.string[E].validate(Validator.enumeration(`enum`.values.toList, e => Some(e.entryName)))
}

object `package` extends TapirCodecEnumeratum
