/*
 * Defines the fixed set of audited resource kinds as an enumeratum enum, with codecs that let the
 * same value be stored in database columns through doobie and used as JSON map keys through circe.
 * Each entry's name is its lowerCamelCase entryName, so ConsumerGroup becomes "consumerGroup".
 * Lookups from text ignore case, so the lowercased database form and the JSON key form both map
 * back to one entry. fromResourceId sorts a concrete resource identifier into its kind, and
 * fromResourceTypeV1 translates older type values by name.
 */
package io.alrelin.auditlog.domain

import doobie.Meta
import enumeratum.{Enum, EnumEntry}
import io.circe
import io.alrelin.common.circe.PermissifCirceEnum

sealed trait ResourceType extends EnumEntry with EnumEntry.LowerCamelcase

object ResourceType extends Enum[ResourceType] with PermissifCirceEnum[ResourceType] with CatsOrderForEnum[ResourceType] {
  /**
   * Reads by name lookup that ignores case, turning a failed lookup into its message so doobie
   * reports a decoding error. Writes the lowercased entryName, so ApplicationInstance is stored as
   * "applicationinstance", and the case-insensitive read maps that back to the same entry.
   */
  implicit val doobieMeta: Meta[ResourceType] = Meta.StringMeta.tiemap(s => withNameInsensitiveEither(s).left.map(_.getMessage))(_.entryName.toLowerCase)
  /**
   * JSON keys keep the lowerCamelCase entryName without lowercasing, e.g. "consumerGroup", so key
   * text differs from the stored column text for multi-word entries.
   */
  implicit val keyEncoder: circe.KeyEncoder[ResourceType] = circe.KeyEncoder.encodeKeyString.contramap(_.entryName)
  /**
   * Key lookup ignores case, so keys written as "consumerGroup" and "consumergroup" decode to the
   * same entry; an unknown key fails the decoding.
   */
  implicit val keyDecoder: circe.KeyDecoder[ResourceType] = circe.KeyDecoder.instance(withNameInsensitiveOption)

  /**
   * findValues collects the case objects declared in this object, so a new kind only needs a new
   * case object here, plus a case in fromResourceId if a ResourceId subtype should map to it.
   */
  override def values: IndexedSeq[ResourceType] = findValues

  // Resources from v1 version of audit trail
  case object User extends ResourceType
  case object Token extends ResourceType
  case object Organization extends ResourceType
  case object Group extends ResourceType
  case object Permission extends ResourceType
  case object Topic extends ResourceType
  case object Cluster extends ResourceType

  // Self-serve resources
  case object Application extends ResourceType
  case object ApplicationInstance extends ResourceType
  case object ApplicationInstancePermission extends ResourceType

  case object Connector extends ResourceType
  case object SchemaRegistry extends ResourceType
  case object ConsumerGroup extends ResourceType
  case object Subject extends ResourceType

  // Data Masking resources
  case object DataMaskingPolicy extends ResourceType

  // Testing resources
  case object TestingAgent extends ResourceType
  case object TestingWorkspace extends ResourceType
  case object TestingVariableDefinition extends ResourceType
  case object TestingToken extends ResourceType
  case object TestingTestSuite extends ResourceType
  case object TestingTask extends ResourceType
  case object TestingScenario extends ResourceType
  case object TestingExecution extends ResourceType
  case object TestingCluster extends ResourceType
  case object TestingEnvironment extends ResourceType
  case object TestingEnvironmentVariable extends ResourceType

  case object Tag extends ResourceType

  /**
   * Matches the older value to an entry by name, ignoring case; a name with no matching entry
   * gives None rather than failing.
   */
  def fromResourceTypeV1(resourceTypeV1: ResourceTypeV1): Option[ResourceType] = withNameInsensitiveOption(resourceTypeV1)

  /**
   * Each listed ResourceId subtype maps to the entry of the same name. Organization and Permission
   * have no case here, so this method never returns them.
   */
  def fromResourceId(resourceId: ResourceId): ResourceType = {
    import io.alrelin.auditlog.domain.{ResourceId => R}
    resourceId match {
      case _: R.SelfServe.Application                    => Application
      case _: R.SelfServe.ApplicationInstance            => ApplicationInstance
      case _: R.SelfServe.ApplicationInstancePermission  => ApplicationInstancePermission

      case _: R.Admin.Cluster                            => Cluster
      case _: R.Admin.Group                              => Group
      case _: R.Admin.User                               => User
      case _: R.Admin.Token                              => Token

      case _: R.Devtools.Connector                       => Connector
      case _: R.Devtools.SchemaRegistry                  => SchemaRegistry
      case _: R.Devtools.ConsumerGroup                   => ConsumerGroup
      case _: R.Devtools.Topic                           => Topic
      case _: R.Devtools.Subject                         => Subject
      case _: R.Devtools.Tag                             => Tag

      case _: R.DataMasking.DataMaskingPolicy            => DataMaskingPolicy

      case _: R.Testing.TestingAgent                     => TestingAgent
      case _: R.Testing.TestingCluster                   => TestingCluster
      case _: R.Testing.TestingEnvironment               => TestingEnvironment
      case _: R.Testing.TestingEnvironmentVariable       => TestingEnvironmentVariable
      case _: R.Testing.TestingExecution                 => TestingExecution
      case _: R.Testing.TestingScenario                  => TestingScenario
      case _: R.Testing.TestingTask                      => TestingTask
      case _: R.Testing.TestingTestSuite                 => TestingTestSuite
      case _: R.Testing.TestingToken                     => TestingToken
      case _: R.Testing.TestingVariableDefinition        => TestingVariableDefinition
      case _: R.Testing.TestingWorkspace                 => TestingWorkspace
    }
  }
}
