/*
 * Narrows role ids to public roles (built-in roles that are neither deprecated nor internal) and
 * then to the roles that apply to each resource type. Each resource object supplies only a
 * DefinitionName, and the shared trait uses it to build the allowed role map. That map drives both
 * the JSON decoding check and the tapir enumeration, while encoding writes the plain RoleId.
 */
package io.alrelin.core.v3.repository

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import sttp.tapir.{Schema, Validator}
import zio.prelude.Subtype
import io.alrelin.core.service.platform.PlatformSchema.*
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.repository.BuiltinRole.AllRoles
import io.alrelin.core.v3.schema.DefinitionName

opaque type PublicRoleId = RoleId

object PublicRoleId extends Subtype[RoleId] with ExtendedSub[RoleId] {
  /**
   * Lazy, so the filter over AllRoles runs once, on first use by the schema or by any resource
   * object.
   */
  lazy val ListOfPublicRoles: Set[Role] = AllRoles.filterNot(role => role.deprecated || role.internalUsage)

  given keyEncoder: KeyEncoder[PublicRoleId.Type] = wrapAll(KeyEncoder.apply[RoleId])

  given keyDecoder: KeyDecoder[PublicRoleId.Type] = wrapAll(KeyDecoder.apply[RoleId])

  given publicRoleIdSchema: Schema[PublicRoleId] =
    // Validation lists only public ids, so a deprecated or internal role id is rejected at the API
    // boundary.
    Schema.string.validate(Validator.enumeration(ListOfPublicRoles.map(_.id).toList))
}

opaque type PublicPlatformRoleId = PublicRoleId

object PublicPlatformRoleId extends ResourcePublicRoleId[PublicPlatformRoleId] {
  override def resourceDefinition: DefinitionName = PlatformDefinition
}

opaque type PublicClusterRoleId = PublicRoleId

object PublicClusterRoleId extends ResourcePublicRoleId[PublicClusterRoleId] {
  override def resourceDefinition: DefinitionName = ClusterDefinition
}

opaque type PublicTopicRoleId = PublicRoleId

object PublicTopicRoleId extends ResourcePublicRoleId[PublicTopicRoleId] {
  override def resourceDefinition: DefinitionName = TopicDefinition
}

opaque type PublicConsumerGroupRoleId = PublicRoleId

object PublicConsumerGroupRoleId extends ResourcePublicRoleId[PublicConsumerGroupRoleId] {
  override def resourceDefinition: DefinitionName = ConsumerGroupDefinition
}

opaque type PublicKafkaConnectRoleId = PublicRoleId

object PublicKafkaConnectRoleId extends ResourcePublicRoleId[PublicKafkaConnectRoleId] {
  override def resourceDefinition: DefinitionName = KafkaConnectDefinition
}

opaque type PublicKsqlDBRoleId = PublicRoleId

object PublicKsqlDBRoleId extends ResourcePublicRoleId[PublicKsqlDBRoleId] {
  override def resourceDefinition: DefinitionName = KsqlDBDefinition
}

opaque type PublicSubjectRoleId = PublicRoleId

object PublicSubjectRoleId extends ResourcePublicRoleId[PublicSubjectRoleId] {
  override def resourceDefinition: DefinitionName = SubjectDefinition
}

private[repository] trait ResourcePublicRoleId[T <: PublicRoleId] {
  def resourceDefinition: DefinitionName

  /**
   * Casts without any membership check, unlike the Decoder, so callers must pass an id that
   * already suits this resource.
   */
  def unsafe(roleId: RoleId): T = roleId.asInstanceOf[T]

  // Public roles granting at least one permission on this resource's definition
  def resourceRoles: Map[T, Role] =
    // A def, so it is rebuilt on every call, including each decode. A role is dropped when the
    // definition is missing from its permissions or maps to an empty set.
    PublicRoleId.ListOfPublicRoles
      .filter(_.permissions.get(resourceDefinition).exists(_.nonEmpty))
      .map(role => role.id.asInstanceOf[T] -> role)
      .toMap

  /**
   * An id that decodes as a RoleId but grants nothing on this resource fails with the message
   * naming the resource.
   */
  given Decoder[T] = Decoder[RoleId]
    .emap(roleId =>
      if (resourceRoles.contains(roleId.asInstanceOf[T])) Right(roleId.asInstanceOf[T])
      else Left(s"Role $roleId can't be applied to resource $resourceDefinition.")
    )
  given Encoder[T] = Encoder[RoleId].contramap(_.asInstanceOf[RoleId])

  /**
   * Keys match the Decoder's check, so the schema and the decoder accept the same ids.
   */
  given Schema[T] = Schema.string.validate(Validator.enumeration(resourceRoles.keySet.toList))
}
