/*
 * Lists the product namespaces an audit event type can belong to, each written as its dotted name,
 * and gives circe key codecs so maps keyed by namespace use those names.
 */
package io.alrelin.auditlog.domain

import enumeratum.{Enum, EnumEntry}
import io.circe.{KeyDecoder, KeyEncoder}

sealed abstract class EventTypeProductNamespace(override val entryName: String) extends EnumEntry

object EventTypeProductNamespace extends Enum[EventTypeProductNamespace] {
  /**
   * findValues collects the case objects declared here, so adding a namespace only takes another
   * case object.
   */
  override def values: IndexedSeq[EventTypeProductNamespace] = findValues

  case object Admin extends EventTypeProductNamespace("cdk.admin")
  case object Console extends EventTypeProductNamespace("cdk.console")
  case object Testing extends EventTypeProductNamespace("cdk.testing")
  case object DataMasking extends EventTypeProductNamespace("cdk.datamasking")
  case object TopicAsAService extends EventTypeProductNamespace("cdk.taas")
  implicit val keyEncoder: KeyEncoder[EventTypeProductNamespace] =
    // Console is written as the key "cdk.console".
    KeyEncoder.encodeKeyString.contramap[EventTypeProductNamespace](_.entryName)
  implicit val keyDecoder: KeyDecoder[EventTypeProductNamespace] =
    // Matching ignores case; a key matching no entry gives None, so the decoding fails.
    KeyDecoder.instance(withNameInsensitiveOption)
}
