/*
 * Defines the closed set of resource kinds, with JSON, Tapir and database codecs built on the
 * upper snake case names, such as CONSUMER_GROUP.
 */
package io.alrelin.core.domain.selfserve

import _root_.doobie.util.meta.Meta
import enumeratum.EnumEntry.UpperSnakecase
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait ResourceType extends EnumEntry with UpperSnakecase

case object ResourceType extends Enum[ResourceType] with CirceEnum[ResourceType] with TapirCodecEnumeratum {

  case object Topic extends ResourceType

  case object ConsumerGroup extends ResourceType

  case object Subject extends ResourceType

  case object Connector extends ResourceType

  val values: IndexedSeq[ResourceType] = findValues

  /**
   * Writes the entry name; reading ignores case, so consumer_group becomes ConsumerGroup, while an
   * unknown string fails the read with this message.
   */
  implicit val doobieMeta: Meta[ResourceType] = Meta[String].tiemap(s => withNameInsensitiveOption(s).toRight(s"$s is not a valid ResourceType"))(_.entryName)

}
