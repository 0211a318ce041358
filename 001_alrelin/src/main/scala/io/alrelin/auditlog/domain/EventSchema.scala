/*
 * Describes an event type by its event name and the shape of its example resource id, and gets a
 * derived circe codec.
 */
package io.alrelin.auditlog.domain

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
final case class EventSchema(name: String, resourceIdSchema: ResourceIdSchema)

object EventSchema {
  implicit val codec: Codec[EventSchema] = ConfiguredCodec.derived(using Configuration.default)

  def apply(eventType: EventType): EventSchema =
    EventSchema(
      name = eventType.event,
      resourceIdSchema = ResourceIdSchema(eventType.resourceIdExample)
    )
}
