/*
 * Defines string-backed subtypes for the audit log vocabulary (keys, event types, resource types,
 * services, tags, user hashes and organization slugs), with predefined constants built through
 * each subtype's wrap. It also builds a catalog that nests the event schemas under product
 * namespace and then resource type. The catalog is computed once from EventType.values and has a
 * JSON codec made from nested map codecs.
 */
package io.alrelin.auditlog

import cats.Eq
import io.circe.{ Codec, Decoder, Encoder }
import io.alrelin.common.circe.stringCodec
import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Subtype

package object domain {

  object AuditLogKey extends Subtype[String] with Extended[String] {
    /**
     * Two keys are equal exactly when their underlying strings are equal.
     */
    implicit val auditLogKeyEq: Eq[AuditLogKey] = Eq.fromUniversalEquals[AuditLogKey]
  }
  type AuditLogKey = AuditLogKey.Type

  // The event type follows the convention <product>.<service>.<resource>.<action>
  object EventTypeV1 extends Subtype[String] with Extended[String] {
    object Cluster {
      val Created: EventTypeV1 = wrap("cdk.admin.cluster.Created")
      val Updated: EventTypeV1 = wrap("cdk.admin.cluster.Updated")
      val Deleted: EventTypeV1 = wrap("cdk.admin.cluster.Deleted")
    }
    object Group {
      val Created: EventTypeV1 = wrap("cdk.admin.group.Created")
      val Updated: EventTypeV1 = wrap("cdk.admin.group.Updated")
      val Deleted: EventTypeV1 = wrap("cdk.admin.group.Deleted")
      /**
       * Sub-resources such as group members add a segment after the resource, giving five
       * dot-separated parts.
       */
      object Member {
        val Added: EventTypeV1   = wrap("cdk.admin.group.member.Added")
        val Deleted: EventTypeV1 = wrap("cdk.admin.group.member.Deleted")
      }
      object Permission {
        val Added: EventTypeV1   = wrap("cdk.admin.group.permission.Added")
        val Deleted: EventTypeV1 = wrap("cdk.admin.group.permission.Deleted")
      }

    }
    object User {
      object Permission {
        val Added: EventTypeV1   = wrap("cdk.admin.user.permission.Added")
        val Deleted: EventTypeV1 = wrap("cdk.admin.user.permission.Deleted")
      }
      object PlatformRole {
        val Updated: EventTypeV1 = wrap("cdk.admin.user.platform_role.Updated")
      }
    }
  }
  type EventTypeV1 = EventTypeV1.Type

  object OrganizationSlug extends Subtype[String] {
    /**
     * Reusing the String codec makes a slug serialize as a bare JSON string, with no wrapping
     * object.
     */
    implicit val codec: Codec[OrganizationSlug] = wrapAll(Codec[String])
  }

  type OrganizationSlug = OrganizationSlug.Type

  object ResourceIdV1 extends Subtype[String] with Extended[String]
  type ResourceIdV1 = ResourceIdV1.Type

  object ResourceTypeV1 extends Subtype[String] with Extended[String] {
    val User         = wrap("user")
    val Token        = wrap("token")
    val Organization = wrap("organization")
    val Group        = wrap("group")
    val Permission   = wrap("permission")
    val Topic        = wrap("topic")
    val Cluster      = wrap("cluster")

    /**
     * Lowercases the entry name, so an entry named Cluster yields "cluster", which equals the
     * Cluster constant above.
     */
    def fromResourceType(resourceType: ResourceType): ResourceTypeV1 = wrap(resourceType.entryName.toLowerCase)
  }
  type ResourceTypeV1 = ResourceTypeV1.Type

  object ServiceV1 extends Subtype[String] with Extended[String] {
    val AdminPortal = wrap("admin_portal")
    val Testing     = wrap("testing")
    val DevTools    = wrap("dev_tools")

    def fromService(service: Service): ServiceV1 = service match {
      case Service.AdminPortal => ServiceV1.AdminPortal
      case Service.Testing     => ServiceV1.Testing
      case Service.Devtools    => ServiceV1.DevTools
      // Any other service keeps its entry name as it is, with no lowercasing or snake_case
      // conversion.
      case _                   => wrap(service.entryName)
    }

  }
  type ServiceV1 = ServiceV1.Type

  object Tag extends Subtype[String] with Extended[String]
  type Tag = Tag.Type

  object UserHash extends Subtype[String] {
    implicit val codec: Codec[UserHash] = wrapAll(Codec[String])
  }
  type UserHash = UserHash.Type

  /**
   * Outer key is the product namespace, inner key is the resource type, and the value is the
   * schemas of that pair.
   */
  type AuditEventCatalog = Map[EventTypeProductNamespace, Map[ResourceType, List[EventSchema]]]

  object AuditEventCatalog {
    /**
     * Groups every EventType by namespace, then by the resource type of its resourceIdExample. A
     * namespace or resource type with no events never appears as a key.
     */
    val build: AuditEventCatalog = EventType.values.groupBy(_.productNamespace).view.mapValues { eventTypes =>
      eventTypes.groupBy(_.resourceIdExample.resourceType).view.mapValues(_.map(EventSchema(_)).toList).toMap
    }.toMap

    /**
     * Both map levels use explicit key decoders and encoders because neither key type is a plain
     * String.
     */
    implicit val codec: Codec[AuditEventCatalog] =
      Codec.from(
        Decoder.decodeMap(EventTypeProductNamespace.keyDecoder, Decoder.decodeMap(ResourceType.keyDecoder, Decoder.decodeList(EventSchema.codec))),
        Encoder.encodeMap(EventTypeProductNamespace.keyEncoder, Encoder.encodeMap(ResourceType.keyEncoder, Encoder.encodeList(EventSchema.codec)))
      )
  }
}
