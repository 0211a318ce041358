package io.alrelin.auditlog.domain

import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import io.circe.derivation.Configuration
object ResourceId{

  def fromV1(
        service: String, 
        
    resourceType: String,
    resourceIdV1: String
  ): Option[ResourceId] =
    
    // The first parser returning Some wins, so order matters if two accept the same input; None
    // means no resource type matched.
    ResourceId.SelfServe.Application.fromV1(service, resourceType, resourceIdV1)
      .orElse(ResourceId.Admin.Cluster.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Admin.Group.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Admin.User.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Admin.Token.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Devtools.Connector.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Devtools.SchemaRegistry.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Devtools.ConsumerGroup.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Devtools.Topic.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.Devtools.Subject.fromV1(service, resourceType, resourceIdV1))
      .orElse(ResourceId.DataMasking.DataMaskingPolicy.fromV1(service, resourceType, resourceIdV1))
    
  /**
   * JSON carries the subtype name in a "type" field, and missing fields fall back to their
   * declared defaults.
   */
  given Configuration = Configuration.default.withDefaults.withDiscriminator("type")
  /**
   * Derivation picks up the given Configuration above.
   */
  implicit lazy val codec: Codec[ResourceId] = ConfiguredCodec.derived[ResourceId]

}
