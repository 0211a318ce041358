/*
 * Defines the closed set of audit-log event kinds as case objects, each pairing a product
 * namespace with a hand-written dotted event string, grouped in nested objects by product and
 * resource. The full name is the namespace's entry name, a dot, then the event string. toString,
 * toV1 and the database mapping all use that full name. enumeratum's findValues gathers every case
 * object into values, which backs name lookups. Rows are written lower-cased and read back
 * case-insensitively, while fromV1 first rewrites legacy V1 names and then needs an exact match.
 * Each case object also supplies a sample ResourceId built only from fixed placeholder values.
 */
package io.alrelin.auditlog.domain

import doobie.Meta
import enumeratum.EnumEntry.LowerCamelcase
import enumeratum.{Enum, EnumEntry}
import io.alrelin.common.circe.PermissifCirceEnum
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.libs.primitives.prelude.types.UserId

import java.util.UUID
import scala.collection.immutable

/** CONVENTIONS
  * - Mutation => entity.Created, entity.Deleted, entity.Updated
  * - Action => past tense (e.g. topic.Browsed, record.Produced)
  * - EventType always singular (e.g. topic.Emptied, not topics.Emptied)
  */

sealed abstract class EventType(val productNamespace: EventTypeProductNamespace, val event: String) extends EnumEntry with LowerCamelcase {
  /**
   * Joins the namespace's own entry name and the event string with a dot, so
   * Devtools.Topic.Created gives the Console namespace's entry name followed by ".topic.Created".
   * This override is in the class body, so it takes precedence over the name the LowerCamelcase
   * mixin would derive from the object's class. Event strings are therefore used exactly as
   * written, mixed forms included, such as "user.platform_role.Updated" and
   * "environmentVariable.Updated". This string is the key enumeratum indexes, so editing an event
   * string changes which stored or V1 names resolve to the entry.
   */
  override def entryName: String = s"${productNamespace.entryName}.$event"

  /**
   * Wraps the full entry name unchanged. fromV1 on the result gives back the same case object as
   * long as the name contains none of the substrings fromV1 rewrites.
   */
  def toV1: EventTypeV1 = EventTypeV1(entryName)

  /**
   * Without this, a case object would print only its own short name, such as "Created", which many
   * entries share; with it, interpolation and logs show the full dotted name.
   */
  override def toString: String = entryName

  /**
   * Abstract, so every new case object must implement it. Each one returns a ResourceId of the
   * resource kind its event concerns. It is filled only with fixed placeholders (zeroUUID, 0, an
   * empty string or "test") and carries no data from a real event.
   */
  def resourceIdExample: ResourceId
}

///////////////////////////////////////////////////////////////////////////////
//                  README before adding new EventTypes:                     //
///////////////////////////////////////////////////////////////////////////////
// - Do not put the resource name in the event name (use topic.Created        //
//   instead of topicCreated or kafkaTopicCreated)                           //
// - Do not suffix or prefix by Succeeded, Failed...                         //
//   (use topic.Created instead of topic.CreationSucceeded or                //
//   topic.CreationFailed. Unless it's different business type of Event ;))  //
// - Use the past -> topic.Created instead of topic.Create                   //
// - Is this event about an action that a user should be able to get an audit//
//   trail on for compliance purposes?                                       //
///////////////////////////////////////////////////////////////////////////////
object EventType extends Enum[EventType] with CatsOrderForEnum[EventType] with PermissifCirceEnum[EventType] with LowerCamelcase {
  /**
   * One shared UUID that fills every UUID slot in the resourceIdExample values, so those examples
   * are the same on every call.
   */
  val zeroUUID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")

  /**
   * Maps the enum to a text column. Writes store entryName lower-cased: an entry ending in
   * ".topic.Created" is stored ending in ".topic.created". Reads therefore need
   * withNameInsensitiveEither, because a case-sensitive lookup would miss every lower-cased row.
   * Keep full names distinct even with case ignored, or two entries would share one stored text.
   */
  implicit val doobieMeta: Meta[EventType] =
    // An unknown string becomes a Left carrying only the lookup exception's message, and tiemap
    // turns that into a failed read rather than a thrown exception.
    Meta.StringMeta.tiemap(withNameInsensitiveEither(_).left.map(_.getMessage))(_.entryName.toLowerCase)

  /**
   * The nested objects only organise the Scala names; an entry's identity comes solely from its
   * namespace and event string.
   */
  object Admin {
    object Cluster {
      /**
       * Cluster examples wrap zeroUUID in ClusterId.
       */
      case object Created extends EventType(EventTypeProductNamespace.Admin, "cluster.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Cluster(ClusterId(zeroUUID))
      }

      case object Updated extends EventType(EventTypeProductNamespace.Admin, "cluster.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Cluster(ClusterId(zeroUUID))
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Admin, "cluster.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Cluster(ClusterId(zeroUUID))
      }
    }

    /**
     * Group events, including the member and permission sub-events below, all use
     * ResourceId.Admin.Group(0) as the example. So the resource is the group itself even when the
     * event concerns one member or permission.
     */
    object Group {
      case object Created extends EventType(EventTypeProductNamespace.Admin, "group.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Admin, "group.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
      }

      case object Updated extends EventType(EventTypeProductNamespace.Admin, "group.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
      }

      /**
       * These strings add a third segment, giving names like "group.member.Added". Member.Deleted
       * is a different entry from Group.Deleted because its event string differs, not because of
       * the object nesting.
       */
      object Member {
        case object Added extends EventType(EventTypeProductNamespace.Admin, "group.member.Added") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
        }
        case object Deleted extends EventType(EventTypeProductNamespace.Admin, "group.member.Deleted") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
        }
      }

      object Permission {
        case object Added extends EventType(EventTypeProductNamespace.Admin, "group.permission.Added") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
        }
        case object Deleted extends EventType(EventTypeProductNamespace.Admin, "group.permission.Deleted") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.Group(0)
        }
      }
    }

    /**
     * These token events share the "token." prefix with Testing.Token.Refresh, but the namespaces
     * differ, so their full names are separate entries.
     */
    object Token {
      case object Created extends EventType(EventTypeProductNamespace.Admin, "token.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Token(zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Admin, "token.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.Token(zeroUUID)
      }
    }

    /**
     * Every user event, the Login action included, uses UserId(0) as its example resource.
     */
    object User {
      object Permission {
        case object Added extends EventType(EventTypeProductNamespace.Admin, "user.permission.Added") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.User(UserId(0))
        }
        case object Deleted extends EventType(EventTypeProductNamespace.Admin, "user.permission.Deleted") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.User(UserId(0))
        }
      }

      object PlatformRole {
        case object Updated extends EventType(EventTypeProductNamespace.Admin, "user.platform_role.Updated") {
          override def resourceIdExample: ResourceId = ResourceId.Admin.User(UserId(0))
        }
      }

      /**
       * An action rather than a mutation, yet it shares the same resource kind as the permission
       * and platform-role updates.
       */
      case object Login extends EventType(EventTypeProductNamespace.Admin, "user.Login") {
        override def resourceIdExample: ResourceId = ResourceId.Admin.User(UserId(0))
      }
    }
  }

  /**
   * Grouped under the Scala name Devtools, but every event inside is built with the Console
   * namespace. This matches fromV1 rewriting older "cdk.devtools" names to "cdk.console".
   */
  object Devtools {
    object Topic {
      /**
       * Topic examples pair ClusterId(zeroUUID) with an empty topic name, since this resource kind
       * is addressed within a cluster.
       */
      case object Created extends EventType(EventTypeProductNamespace.Console, "topic.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      case object Updated extends EventType(EventTypeProductNamespace.Console, "topic.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Console, "topic.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      // Action
      case object Emptied extends EventType(EventTypeProductNamespace.Console, "topic.Emptied") {
        /**
         * These action events on an existing topic use the same example shape as the Created,
         * Updated and Deleted mutations above.
         */
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      case object ProducedRecord extends EventType(EventTypeProductNamespace.Console, "topic.ProducedRecord") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      case object Browsed extends EventType(EventTypeProductNamespace.Console, "topic.Browsed") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      case object Tagged extends EventType(EventTypeProductNamespace.Console, "topic.Tagged") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }

      case object Untagged extends EventType(EventTypeProductNamespace.Console, "topic.Untagged") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Topic(ClusterId(zeroUUID), "")
      }
    }

    object Subject {
      case object Created extends EventType(EventTypeProductNamespace.Console, "subject.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Subject(ClusterId(zeroUUID), "")
      }

      case object Updated extends EventType(EventTypeProductNamespace.Console, "subject.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Subject(ClusterId(zeroUUID), "")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Console, "subject.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Subject(ClusterId(zeroUUID), "")
      }

      // Action
      case object DeletedVersion extends EventType(EventTypeProductNamespace.Console, "subject.DeletedVersion") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Subject(ClusterId(zeroUUID), "")
      }

      /**
       * A separate entry from DeletedVersion, with its own event string. Both use the subject as
       * their resource.
       */
      case object DeletedVersions extends EventType(EventTypeProductNamespace.Console, "subject.DeletedVersions") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Subject(ClusterId(zeroUUID), "")
      }

      case object ChangedCompat extends EventType(EventTypeProductNamespace.Console, "subject.ChangedCompat") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Subject(ClusterId(zeroUUID), "")
      }
    }

    object Registry {
      // Action
      case object ChangedGlobalCompat extends EventType(EventTypeProductNamespace.Console, "registry.ChangedGlobalCompat") {
        /**
         * The example is keyed by cluster only, with no subject name. fromV1 redirects the legacy
         * subject-scoped name of this event here.
         */
        override def resourceIdExample: ResourceId = ResourceId.Devtools.SchemaRegistry(ClusterId(zeroUUID))
      }
    }

    object Connector {
      case object Created extends EventType(EventTypeProductNamespace.Console, "connector.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      case object Updated extends EventType(EventTypeProductNamespace.Console, "connector.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Console, "connector.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      // Action
      case object Paused extends EventType(EventTypeProductNamespace.Console, "connector.Paused") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      case object Resumed extends EventType(EventTypeProductNamespace.Console, "connector.Resumed") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      case object Restarted extends EventType(EventTypeProductNamespace.Console, "connector.Restarted") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      /**
       * Connector examples carry a ClusterId, a second UUID and an empty name, all placeholders.
       * The task-level RestartedTask still names the connector as its resource.
       */
      case object RestartedTask extends EventType(EventTypeProductNamespace.Console, "connector.RestartedTask") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      /**
       * AutoRestartActivated and AutoRestartStopped are two separate entries rather than one event
       * with a flag.
       */
      case object AutoRestartActivated extends EventType(EventTypeProductNamespace.Console, "connector.AutoRestartActivated") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }

      case object AutoRestartStopped extends EventType(EventTypeProductNamespace.Console, "connector.AutoRestartStopped") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Connector(ClusterId(zeroUUID), zeroUUID, "")
      }
    }

    /**
     * The resource segment here is written as one lower-case word, "consumergroup", so names read
     * like "consumergroup.Created".
     */
    object ConsumerGroup {
      case object Created extends EventType(EventTypeProductNamespace.Console, "consumergroup.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.ConsumerGroup(ClusterId(zeroUUID), "")
      }
      case object Updated extends EventType(EventTypeProductNamespace.Console, "consumergroup.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.ConsumerGroup(ClusterId(zeroUUID), "")
      }
      case object Deleted extends EventType(EventTypeProductNamespace.Console, "consumergroup.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.ConsumerGroup(ClusterId(zeroUUID), "")
      }

      /**
       * Rebalanced shares the consumer-group example shape: a cluster plus an empty group name.
       */
      case object Rebalanced extends EventType(EventTypeProductNamespace.Console, "consumergroup.Rebalanced") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.ConsumerGroup(ClusterId(zeroUUID), "")
      }
    }

    /**
     * Tag examples hold only a name, with no cluster, unlike the other Devtools resources.
     */
    object Tag {
      case object Created extends EventType(EventTypeProductNamespace.Console, "tag.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Tag("")
      }

      case object Updated extends EventType(EventTypeProductNamespace.Console, "tag.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Tag("")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Console, "tag.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Devtools.Tag("")
      }
    }
  }

  // Alias of Devtools, whose events live in the console namespace
  val Console: Devtools.type = Devtools

  /**
   * Testing event strings reuse segments that appear elsewhere, such as "cluster.Created" and
   * "token.", but the Testing namespace keeps their full names distinct from the Admin ones.
   */
  object Testing {
    object Cluster {
      /**
       * TestingCluster pairs a plain UUID with a ClusterId, both built from zeroUUID.
       */
      case object Created extends EventType(EventTypeProductNamespace.Testing, "cluster.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingCluster(zeroUUID, ClusterId(zeroUUID))
      }

      case object Updated extends EventType(EventTypeProductNamespace.Testing, "cluster.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingCluster(zeroUUID, ClusterId(zeroUUID))
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "cluster.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingCluster(zeroUUID, ClusterId(zeroUUID))
      }
    }

    /**
     * Test-suite examples take two UUIDs. Renamed is a separate entry from any Updated event.
     */
    object TestSuite {
      case object Created extends EventType(EventTypeProductNamespace.Testing, "testsuite.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTestSuite(zeroUUID, zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "testsuite.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTestSuite(zeroUUID, zeroUUID)
      }

      case object Renamed extends EventType(EventTypeProductNamespace.Testing, "testsuite.Renamed") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTestSuite(zeroUUID, zeroUUID)
      }
    }

    /**
     * Execution examples take four UUIDs, all zeroUUID, as do the EnvironmentVariable and Task
     * examples below.
     */
    object Execution {
      case object Cancelled extends EventType(EventTypeProductNamespace.Testing, "execution.Cancelled") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingExecution(zeroUUID, zeroUUID, zeroUUID, zeroUUID)
      }
    }

    object EnvironmentVariable {
      case object Updated extends EventType(EventTypeProductNamespace.Testing, "environmentVariable.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingEnvironmentVariable(zeroUUID, zeroUUID, zeroUUID, zeroUUID)
      }
    }

    /**
     * Task entries are declared Deleted, Created, Updated, Duplicated. Declaration order is the
     * order values returns, which is independent of the names.
     */
    object Task {
      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "task.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTask(zeroUUID, zeroUUID, zeroUUID, zeroUUID)
      }

      case object Created extends EventType(EventTypeProductNamespace.Testing, "task.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTask(zeroUUID, zeroUUID, zeroUUID, zeroUUID)
      }

      case object Updated extends EventType(EventTypeProductNamespace.Testing, "task.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTask(zeroUUID, zeroUUID, zeroUUID, zeroUUID)
      }

      /**
       * Duplicated is recorded under its own name rather than as a Created.
       */
      case object Duplicated extends EventType(EventTypeProductNamespace.Testing, "task.Duplicated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingTask(zeroUUID, zeroUUID, zeroUUID, zeroUUID)
      }
    }

    /**
     * VariableDefinition and Scenario examples take three UUIDs each.
     */
    object VariableDefinition {
      case object Created extends EventType(EventTypeProductNamespace.Testing, "variableDefinition.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingVariableDefinition(zeroUUID, zeroUUID, zeroUUID)
      }

      case object Updated extends EventType(EventTypeProductNamespace.Testing, "variableDefinition.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingVariableDefinition(zeroUUID, zeroUUID, zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "variableDefinition.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingVariableDefinition(zeroUUID, zeroUUID, zeroUUID)
      }
    }

    object Scenario {
      case object Created extends EventType(EventTypeProductNamespace.Testing, "scenario.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingScenario(zeroUUID, zeroUUID, zeroUUID)
      }

      case object Updated extends EventType(EventTypeProductNamespace.Testing, "scenario.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingScenario(zeroUUID, zeroUUID, zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "scenario.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingScenario(zeroUUID, zeroUUID, zeroUUID)
      }

      /**
       * Executed is the only action among the scenario events; the others are mutations.
       */
      case object Executed extends EventType(EventTypeProductNamespace.Testing, "scenario.Executed") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingScenario(zeroUUID, zeroUUID, zeroUUID)
      }
    }

    /**
     * Workspace examples take one UUID, and the Environment examples below take two.
     */
    object Workspace {
      case object Created extends EventType(EventTypeProductNamespace.Testing, "workspace.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingWorkspace(zeroUUID)
      }

      case object Updated extends EventType(EventTypeProductNamespace.Testing, "workspace.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingWorkspace(zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "workspace.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingWorkspace(zeroUUID)
      }
    }

    object Environment {
      case object Created extends EventType(EventTypeProductNamespace.Testing, "environment.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingEnvironment(zeroUUID, zeroUUID)
      }

      case object Updated extends EventType(EventTypeProductNamespace.Testing, "environment.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingEnvironment(zeroUUID, zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "environment.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingEnvironment(zeroUUID, zeroUUID)
      }
    }

    /**
     * Agent examples take a single UUID, and only Created and Deleted exist for this resource.
     */
    object Agent {
      case object Created extends EventType(EventTypeProductNamespace.Testing, "agent.Created") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingAgent(zeroUUID)
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Testing, "agent.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingAgent(zeroUUID)
      }
    }

    object Token {
      /**
       * Uses the Testing token resource, not ResourceId.Admin.Token, even though Admin.Token
       * shares the "token." prefix.
       */
      case object Refresh extends EventType(EventTypeProductNamespace.Testing, "token.Refresh") {
        override def resourceIdExample: ResourceId = ResourceId.Testing.TestingToken(zeroUUID)
      }
    }
  }

  /**
   * Upserted stands for both create and update of a policy. fromV1 maps the older "upserted" and
   * "Removed" names onto these two entries.
   */
  object DataMasking {
    object Policy {
      /**
       * Policy examples carry only an empty policy name.
       */
      case object Upserted extends EventType(EventTypeProductNamespace.DataMasking, "policy.Upserted") {
        override def resourceIdExample: ResourceId = ResourceId.DataMasking.DataMaskingPolicy("")
      }
      case object Deleted extends EventType(EventTypeProductNamespace.DataMasking, "policy.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.DataMasking.DataMaskingPolicy("")
      }
    }
  }

  /**
   * These events use the Admin namespace rather than one of their own, so their full names start
   * with the Admin namespace name. Their examples use the literal "test" instead of zeroUUID.
   */
  object SelfServe {
    object Application {
      case object Created extends EventType(EventTypeProductNamespace.Admin, "application.Created") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application("test")
      }

      case object Updated extends EventType(EventTypeProductNamespace.Admin, "application.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application("test")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Admin, "application.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application("test")
      }
    }

    /**
     * The hyphenated segment "application-instance" is stored verbatim as part of the name.
     */
    object ApplicationInstance {
      case object Created extends EventType(EventTypeProductNamespace.Admin, "application-instance.Created") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.ApplicationInstance("test")
      }

      case object Updated extends EventType(EventTypeProductNamespace.Admin, "application-instance.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.ApplicationInstance("test")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Admin, "application-instance.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.ApplicationInstance("test")
      }
    }

    /**
     * Only Created and Deleted exist for instance permissions; there is no Updated.
     */
    object ApplicationInstancePermission {
      case object Created extends EventType(EventTypeProductNamespace.Admin, "application-instance-permission.Created") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.ApplicationInstancePermission("test")
      }

      case object Deleted extends EventType(EventTypeProductNamespace.Admin, "application-instance-permission.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.ApplicationInstancePermission("test")
      }
    }
  }

  /**
   * These strings repeat SelfServe's "application.Created", "application.Updated" and
   * "application.Deleted", but under the TopicAsAService namespace. The full names stay apart only
   * through the two namespaces' entry names.
   */
  object TopicAsAService {
    object Application {
      /**
       * The example reuses ResourceId.SelfServe.Application, passing zeroUUID rendered as a string
       * rather than the literal "test".
       */
      case object Created extends EventType(EventTypeProductNamespace.TopicAsAService, "application.Created") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
      }
      case object Updated extends EventType(EventTypeProductNamespace.TopicAsAService, "application.Updated") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
      }
      case object Deleted extends EventType(EventTypeProductNamespace.TopicAsAService, "application.Deleted") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
      }
      case object Approved extends EventType(EventTypeProductNamespace.TopicAsAService, "application.Approved") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
      }
      case object Rejected extends EventType(EventTypeProductNamespace.TopicAsAService, "application.Rejected") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
      }
      case object Upserted extends EventType(EventTypeProductNamespace.TopicAsAService, "application.Upserted") {
        override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
      }

      /**
       * Access-request decisions add the hyphenated "access-request" segment but still name the
       * application as their resource.
       */
      object AccessRequest {
        case object Approved extends EventType(EventTypeProductNamespace.TopicAsAService, "application.access-request.Approved") {
          override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
        }
        case object Rejected extends EventType(EventTypeProductNamespace.TopicAsAService, "application.access-request.Rejected") {
          override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
        }
        case object Cancelled extends EventType(EventTypeProductNamespace.TopicAsAService, "application.access-request.Cancelled") {
          override def resourceIdExample: ResourceId = ResourceId.SelfServe.Application(zeroUUID.toString)
        }
      }
    }
  }

  /**
   * findValues is enumeratum's macro that collects the case objects extending EventType declared
   * in this object, nested objects included, in declaration order. A new case object is picked up
   * without being registered here. This sequence backs the name lookups used by doobieMeta and
   * fromV1.
   */
  override def values: immutable.IndexedSeq[EventType] = findValues

  /**
   * Converts a V1 event type to the current enum. The result is None when the rewritten text
   * matches no entry. Unlike the database read, this final lookup is case-sensitive.
   */
  def fromV1(eventType: EventTypeV1): Option[EventType] = {
    // The replacements run in order, and the order matters. The first turns
    // "cdk.devtools.subject.ChangedGlobalCompat" into "cdk.console.subject.ChangedGlobalCompat",
    // which the second turns into "cdk.console.registry.ChangedGlobalCompat", so a devtools-era
    // name reaches the registry event in one pass. Each replace rewrites every occurrence anywhere
    // in the text, not only a prefix. The data-masking rewrite also fixes the case of "upserted",
    // which the exact lookup would otherwise reject.
    val entryName = eventType
      // this once were cdk.devtools.***, now they should be cdk.console.***
      .replace("cdk.devtools", "cdk.console")
      // this ones changed namespace
      .replace("cdk.console.subject.ChangedGlobalCompat", "cdk.console.registry.ChangedGlobalCompat")
      // we changed the event type name
      .replace("cdk.governance.DataMasking.policy.upserted", "cdk.datamasking.policy.Upserted")
      .replace("cdk.datamasking.policy.Removed", "cdk.datamasking.policy.Deleted")
    // Exact, case-sensitive match against the full entry names gathered in values.
    withNameOption(entryName)
  }
}
