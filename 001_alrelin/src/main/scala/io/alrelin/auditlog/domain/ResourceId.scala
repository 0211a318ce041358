/*
 * Models the resources that audit events are recorded against as a sealed family of case classes,
 * grouped by product area. ResourceId.fromV1 turns a legacy v1 row of three raw strings into one
 * of these ids. It does this by trying a chain of per-type parsers, each built by the private
 * helper v1. That helper first checks the row's service and resource type, and only then
 * pattern-matches the id string. The circe codec at the end reads and writes the whole hierarchy
 * as JSON, and each id reports its ResourceType through ResourceType.fromResourceId.
 */
package io.alrelin.auditlog.domain

import io.circe.Codec
import io.circe.derivation.ConfiguredCodec
import io.circe.derivation.Configuration
import io.alrelin.common.utils.Matcher.UUIDString
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.libs.primitives.prelude.types.UserId

import java.util.UUID

/**
 * Id of the resource an audit event is recorded against; each kind maps to one ResourceType.
 */
sealed trait ResourceId {
  /**
   * Nothing is stored here: the type is recomputed from the concrete subclass on every call.
   */
  def resourceType: ResourceType = ResourceType.fromResourceId(this)
}

object ResourceId{

  /**
   * The three arguments are the raw strings of a v1 row. A row reaches a given parser's id match
   * only if its service and type pass that parser's guard in v1. Types with no fromV1 object, such
   * as every Testing id and Tag, can never come out of this method.
   */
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
   * A v1 row names its service and resource type as ServiceV1 / ResourceTypeV1 write them (legacy
   * names and any case accepted); ids of resources inside a cluster are "<clusterId>/<name>".
   */
  private def v1[A](resourceType: ResourceType, services: Service*)(parse: PartialFunction[String, A])(
      service: String,
      resourceTypeV1: String,
      resourceIdV1: String
  ): Option[A] =
    // Both checks must pass. A service that maps to no known Service, or to one not in the list,
    // yields None. parse.lift turns an id string the partial function doesn't match into None
    // instead of a MatchError, so the orElse chain in fromV1 moves on to the next parser.
    if (
      Service.fromServiceV1(ServiceV1.wrap(service)).exists(services.contains) &&
      ResourceType.fromResourceTypeV1(ResourceTypeV1.wrap(resourceTypeV1)).contains(resourceType)
    ) parse.lift(resourceIdV1)
    else None

  object SelfServe {
    /**
     * ApplicationInstance and ApplicationInstancePermission have no v1 parser and are only
     * produced through the codec or direct construction.
     */
    final case class Application(applicationId: String)                       extends ResourceId
    final case class ApplicationInstance(applicationInstanceId: String)       extends ResourceId
    final case class ApplicationInstancePermission(permissionId: String)      extends ResourceId

    object Application {
      /**
       * The pattern accepts any string, including an empty one, so every Application-typed row
       * from either listed service succeeds.
       */
      val fromV1 = v1(ResourceType.Application, Service.AdminPortal, Service.TopicAsAService) { case id => Application(id) }
    }
  }

  object Admin {
    final case class Cluster(clusterId: ClusterId) extends ResourceId
    final case class Group(groupId: Int)           extends ResourceId
    final case class User(userId: UserId)          extends ResourceId
    final case class Token(tokenId: UUID)          extends ResourceId

    object Cluster {
      /**
       * The id must match the UUIDString extractor. The value it yields is wrapped as a ClusterId.
       */
      val fromV1 = v1(ResourceType.Cluster, Service.AdminPortal) { case UUIDString(id) => Cluster(ClusterId.wrap(id)) }
    }
    object Group {
      /**
       * The guard rejects non-integers and out-of-range values. For example, "42" gives Group(42),
       * while "4.2" or "9999999999" give None because toIntOption is empty for them.
       */
      val fromV1 = v1(ResourceType.Group, Service.AdminPortal) { case id if id.toIntOption.isDefined => Group(id.toInt) }
    }
    object User {
      /**
       * Same integer rule as Group, with the Int then wrapped as a UserId.
       */
      val fromV1 = v1(ResourceType.User, Service.AdminPortal) { case id if id.toIntOption.isDefined => User(UserId.wrap(id.toInt)) }
    }
    object Token {
      /**
       * The extractor's result goes straight into Token, with no wrapping.
       */
      val fromV1 = v1(ResourceType.Token, Service.AdminPortal) { case UUIDString(id) => Token(id) }
    }
  }

  object Devtools {
    final case class Topic(clusterId: ClusterId, topicName: String)                              extends ResourceId
    final case class Subject(clusterId: ClusterId, subjectName: String)                          extends ResourceId
    final case class SchemaRegistry(clusterId: ClusterId)                                        extends ResourceId
    final case class Connector(clusterId: ClusterId, kafkaConnectId: UUID, connectorName: String) extends ResourceId
    final case class ConsumerGroup(clusterId: ClusterId, consumerGroupName: String)              extends ResourceId
    /**
     * Tag has no fromV1 object.
     */
    final case class Tag(tagName: String)                                                        extends ResourceId

    object Topic {
      /**
       * The id is "<cluster uuid>/<topic name>". The part before the slash must satisfy
       * UUIDString; otherwise the match fails and gives None. An id with no slash never matches.
       */
      val fromV1 = v1(ResourceType.Topic, Service.Devtools) { case s"${UUIDString(c)}/$name" => Topic(ClusterId.wrap(c), name) }
    }
    object Subject {
      val fromV1 = v1(ResourceType.Subject, Service.Devtools) { case s"${UUIDString(c)}/$name" => Subject(ClusterId.wrap(c), name) }
    }
    object SchemaRegistry {
      /**
       * Here the whole id is the cluster UUID, since a schema registry is keyed by its cluster
       * alone.
       */
      val fromV1 = v1(ResourceType.SchemaRegistry, Service.Devtools) { case UUIDString(c) => SchemaRegistry(ClusterId.wrap(c)) }
    }
    object Connector {
      val fromV1 = v1(ResourceType.Connector, Service.Devtools) {
        // There are three slash-separated parts: a cluster UUID, a Kafka Connect UUID, and the
        // connector name. Both leading parts must pass UUIDString.
        case s"${UUIDString(c)}/${UUIDString(connect)}/$name" => Connector(ClusterId.wrap(c), connect, name)
      }
    }
    object ConsumerGroup {
      val fromV1 = v1(ResourceType.ConsumerGroup, Service.Devtools) { case s"${UUIDString(c)}/$name" => ConsumerGroup(ClusterId.wrap(c), name) }
    }
  }

  object DataMasking {
    final case class DataMaskingPolicy(policyName: String) extends ResourceId

    object DataMaskingPolicy {
      /**
       * Like Application, the whole id string becomes the policy name unchanged. Rows are still
       * gated by Service.DataMasking and the DataMaskingPolicy type.
       */
      val fromV1 = v1(ResourceType.DataMaskingPolicy, Service.DataMasking) { case name => DataMaskingPolicy(name) }
    }
  }

  /**
   * These ids carry only UUIDs and have no v1 parsers. fromV1 never returns them, so they enter
   * the system only through the codec or direct construction.
   */
  object Testing {
    final case class TestingCluster(workspaceId: UUID, clusterId: ClusterId)                                             extends ResourceId
    final case class TestingTestSuite(workspaceId: UUID, testSuiteId: UUID)                                              extends ResourceId
    final case class TestingExecution(workspaceId: UUID, testSuiteId: UUID, scenarioId: UUID, executionId: UUID)         extends ResourceId
    final case class TestingEnvironmentVariable(workspaceId: UUID, testSuiteId: UUID, environmentId: UUID, variableId: UUID) extends ResourceId
    final case class TestingTask(workspaceId: UUID, testSuiteId: UUID, scenarioId: UUID, taskId: UUID)                   extends ResourceId
    final case class TestingVariableDefinition(workspaceId: UUID, testSuiteId: UUID, variableDefinitionId: UUID)        extends ResourceId
    final case class TestingScenario(workspaceId: UUID, testSuiteId: UUID, scenarioId: UUID)                            extends ResourceId
    final case class TestingWorkspace(workspaceId: UUID)                                                                 extends ResourceId
    final case class TestingEnvironment(workspaceId: UUID, environmentId: UUID)                                          extends ResourceId
    final case class TestingAgent(agentId: UUID)                                                                         extends ResourceId
    final case class TestingToken(tokenId: UUID)                                                                         extends ResourceId
  }
    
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
