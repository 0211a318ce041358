package io.alrelin.auditlog.domain

import enumeratum._

/**
 * Entry names are the object names in lowerCamelCase, so TestingTestSuite becomes
 * "testingTestSuite"; renaming an object changes it.
 */
sealed trait ResourceType extends EnumEntry with EnumEntry.LowerCamelcase
object ResourceType
    extends Enum[ResourceType]
    with PermissifCirceEnum[ResourceType]
    with CatsOrderForEnum[ResourceType] {

  case object Subject extends ResourceType
  case object DataMaskingPolicy extends ResourceType
  case object TestingAgent extends ResourceType
  case object TestingWorkspace extends ResourceType
  case object TestingVariableDefinition extends ResourceType
  case object TestingToken extends ResourceType
  case object TestingTestSuite extends ResourceType

}
