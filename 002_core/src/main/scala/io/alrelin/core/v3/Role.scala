/*
 * Defines a role as an id, name, description and a map from definition to declared relations, and
 * derives from that map an effective permission map. The derived map adds two computed entries:
 * one for the governance application instance and one for the environment. merge builds one role
 * from several by combining their declarations.
 */
package io.alrelin.core.v3

import cats.implicits.*
import io.alrelin.core.domain.permissions.{RoleDescription, RoleId, RoleName}
import io.alrelin.core.service.platform.PlatformPermission.KafkaClustersConnect
import io.alrelin.core.v3.schema.{DefinitionName, RelationName}

final case class Role(
    id: RoleId,
    name: RoleName,
    description: RoleDescription,
    permissionsDeclaration: Map[DefinitionName, Set[RelationName]],
    deprecated: Boolean = false,
    internalUsage: Boolean = false
) {
  /**
   * This is computed once, when the role is built. For example, a declaration of only Topic -> {r}
   * yields Environment -> {r} and a governance entry of {r} plus the cluster-connect relation.
   */
  val permissions: Map[DefinitionName, Set[RelationName]] = {
    import io.alrelin.core.service.platform.dsl.*
    import io.alrelin.core.service.platform.PlatformSchema.*

    // Environment and application instance permissions are derived from the declared resource permissions
    val clusterPermissions: Set[RelationName]         = permissionsDeclaration.getOrElse(ClusterDefinition, Set.empty)
    val topicPermissions: Set[RelationName]           = permissionsDeclaration.getOrElse(TopicDefinition, Set.empty)
    val consumerPermissions: Set[RelationName]        = permissionsDeclaration.getOrElse(ConsumerGroupDefinition, Set.empty)
    val subjectPermissions: Set[RelationName]         = permissionsDeclaration.getOrElse(SubjectDefinition, Set.empty)
    val ksqlDBPermissions: Set[RelationName]          = permissionsDeclaration.getOrElse(KsqlDBDefinition, Set.empty)
    val kafkaConnectPermissions: Set[RelationName]    = permissionsDeclaration.getOrElse(KafkaConnectDefinition, Set.empty)
    val governanceEnvPermission: Set[RelationName]    = permissionsDeclaration.getOrElse(Governance.GovernanceApplicationInstanceDefinitionName, Set.empty)
    // This relation is added to the governance entry for every role, even one with an empty
    // declaration.
    val kafkaClusterConnectPermission: Set[RelationName] = Set(relationName(KafkaClustersConnect))

    // With ++, the right-hand map wins on key clashes. A declared environment set is therefore
    // replaced. A declared governance set is kept only because it is folded into the new value.
    permissionsDeclaration ++ Map(
      Governance.GovernanceApplicationInstanceDefinitionName -> (kafkaClusterConnectPermission ++ topicPermissions ++ consumerPermissions ++ subjectPermissions ++ ksqlDBPermissions ++ kafkaConnectPermissions ++ governanceEnvPermission),
      EnvironmentDefinition -> (clusterPermissions ++ topicPermissions ++ consumerPermissions ++ subjectPermissions ++ ksqlDBPermissions ++ kafkaConnectPermissions)
    )
  }
}

object Role {
  def merge(
      id: RoleId,
      name: RoleName,
      description: RoleDescription,
      deprecated: Boolean = false,
      internalUsage: Boolean = false,
      roles: List[Role]
  ): Role = {
    // cats' Map monoid unions the relation sets of any shared definition key. An empty roles list
    // gives an empty map.
    val permissionsDeclaration: Map[DefinitionName, Set[RelationName]] = roles.foldMap(_.permissionsDeclaration)
    Role(
      id = id,
      name = name,
      description = description,
      permissionsDeclaration = permissionsDeclaration,
      deprecated = deprecated,
      internalUsage = internalUsage
    )
  }
}
