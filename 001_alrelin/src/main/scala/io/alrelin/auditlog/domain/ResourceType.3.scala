package io.alrelin.auditlog.domain

import enumeratum.EnumEntry.LowerCamelcase
import enumeratum.Enum

/**
 * Entry names are the object names in lower camel case, so ApplicationInstancePermission becomes
 * "applicationInstancePermission"; renaming an object changes its name.
 */
sealed trait ResourceType extends LowerCamelcase

object ResourceType extends Enum[ResourceType] with CatsOrderForEnum[ResourceType] {

  case object Cluster extends ResourceType
  case object Application extends ResourceType
  case object ApplicationInstance extends ResourceType
  case object ApplicationInstancePermission extends ResourceType
  case object Connector extends ResourceType
  case object SchemaRegistry extends ResourceType
  case object ConsumerGroup extends ResourceType

}
