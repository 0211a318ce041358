/*
 * Defines the closed set of application policy kinds, with JSON, API schema and database string
 * mappings that all use each entry's name.
 */
package io.alrelin.core.domain.selfserve.policy

import doobie.Meta
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.Schema

sealed trait ApplicationPolicyKind extends EnumEntry

object ApplicationPolicyKind extends Enum[ApplicationPolicyKind] with CirceEnum[ApplicationPolicyKind] {
  val values = findValues

  case object TopicKind extends ApplicationPolicyKind
  
  implicit val schema: Schema[ApplicationPolicyKind] = sttp.tapir.codec.enumeratum.schemaForEnumEntry[ApplicationPolicyKind]
  implicit val doobieMeta: Meta[ApplicationPolicyKind] =
    // Reads match names ignoring case, so "topickind" gives TopicKind, and an unknown name fails
    // with the message shown; writes store the exact entryName.
    Meta[String].tiemap(name => withNameInsensitiveOption(name).toRight(s"Invalid ApplicationPolicyKind: $name"))(_.entryName)
}
