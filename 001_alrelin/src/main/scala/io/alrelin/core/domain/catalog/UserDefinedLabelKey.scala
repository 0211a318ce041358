package io.alrelin.core.domain.catalog

import io.circe.KeyDecoder
import sttp.tapir.Schema

case class UserDefinedLabelKey(value: String) extends LabelKey {
  override def toString: String       = value
  override def isUserDefined: Boolean = true
  override def isEditable: Boolean    = true
}
object UserDefinedLabelKey {
  given Schema[Map[UserDefinedLabelKey, String]] =
    // Schema map keys are the raw user string, unchanged.
    Schema.schemaForMap[UserDefinedLabelKey, String](_.value)

  // keys in the Alrelin namespace are never user defined
  given KeyDecoder[UserDefinedLabelKey] =
    // Keys with the alrelin.io/ prefix return None, so decoding a map holding one fails as a
    // whole.
    KeyDecoder.instance[UserDefinedLabelKey](value =>
      value match {
        case LabelKey.AlrelinPackageRegex(_) => None
        case _                                 => Some(UserDefinedLabelKey(value))
      }
    )
  given Schema[UserDefinedLabelKey] = Schema.string
}
