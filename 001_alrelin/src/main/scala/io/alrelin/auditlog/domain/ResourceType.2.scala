package io.alrelin.auditlog.domain

import enumeratum._
import io.alrelin.common.circe.PermissifCirceEnum

/**
 * Entry names are the object names in lower camel case, so Organization becomes "organization";
 * renaming an object changes its name.
 */
sealed trait ResourceType extends EnumEntry with EnumEntry.LowerCamelcase

object ResourceType extends Enum[ResourceType] with PermissifCirceEnum[ResourceType] with CatsOrderForEnum[ResourceType] {
  case object User        extends ResourceType
  case object Token       extends ResourceType
  case object Organization      extends ResourceType
  case object Group       extends ResourceType
  case object Permission  extends ResourceType
  case object Topic extends ResourceType
}
