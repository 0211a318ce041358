package io.alrelin.auditlog.domain

import enumeratum._
import enumeratum.EnumEntry.LowerCamelcase

/**
 * Entry names are object names with a lowercased first letter, so TestingCluster becomes
 * testingCluster; renaming an object changes its name.
 */
sealed trait ResourceType extends EnumEntry with LowerCamelcase

object ResourceType extends Enum[ResourceType] with PermissifCirceEnum[ResourceType] with CatsOrderForEnum[ResourceType] {

  case object TestingTask extends ResourceType

  case object TestingScenario extends ResourceType

  case object TestingExecution extends ResourceType

  case object TestingCluster extends ResourceType

  case object TestingEnvironment extends ResourceType

  case object TestingEnvironmentVariable extends ResourceType

  case object Tag extends ResourceType
}
