/*
 * Defines the set of permission-store instructions as values of Operation[A], where A is the
 * result each instruction yields, covering resource roles, role lookup, edge loading, logging and
 * relation edits between resources. The helper methods in the companion wrap each instruction into
 * a PermissionIO through PermissionIO.liftF, or through PermissionIO.liftEither for the one
 * instruction whose result can fail. Building these values only describes a request, and nothing
 * touches storage here. Every member is private[v3], so only code inside the v3 package can build
 * instructions.
 */
package io.alrelin.core.v3.request

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.domain.ResourceId
import io.alrelin.core.v3.repository.PermissionRepository.DagResult
import io.alrelin.core.v3.schema.{DefinitionName, RelationName}

/**
 * Sealed, so every instruction is one of the cases below, and a match over Operation can be
 * checked for completeness.
 */
sealed trait Operation[A]
object Operation {
  private[v3] final case class AddResourceRoles(from: ResourceId, to: ResourceId, roles: Set[RoleId]) extends Operation[Unit]
  private[v3] final case class RemoveResourceRoles(from: ResourceId, to: ResourceId, roles: Set[RoleId]) extends Operation[Unit]
  private[v3] final case class GetResourceRoles(from: ResourceId) extends Operation[Map[ResourceId, Set[RoleId]]]

  private[v3] final case class GetRoleById(id: RoleId) extends Operation[Option[Role]]
  /**
   * A case object because it takes no arguments, so one instance stands for every request for all
   * roles.
   */
  private[v3] object GetRoles                              extends Operation[Set[Role]]

  /**
   * Like GetRoles, a parameterless object, in contrast to the two edge loaders below that restrict
   * by source and optionally by target type.
   */
  private[v3] object LoadAllEdges                                                   extends Operation[Vector[DagResult]]
  private[v3] final case class LoadAllTargetEdges(source: ResourceId)               extends Operation[Vector[DagResult]]
  private[v3] final case class LoadEdges(source: ResourceId, targetType: DefinitionName) extends Operation[Vector[DagResult]]

  /**
   * The payload is an untyped Option[Any], so whatever is passed keeps no static type through this
   * instruction.
   */
  private[v3] final case class Log(message: String, payload: Option[Any]) extends Operation[Unit]

  /**
   * The only instruction whose result type is an Either, carrying a CycleError on its left side.
   */
  private[v3] final case class AddRelations(from: ResourceId, to: ResourceId, relations: Set[RelationName])    extends Operation[Either[PermissionError.CycleError, Unit]]
  private[v3] final case class DeleteNode(node: ResourceId)                                                    extends Operation[Unit]
  private[v3] final case class ListRelatedFrom(source: ResourceId, targetType: DefinitionName, relations: Set[RelationName]) extends Operation[Set[ResourceId]]
  private[v3] final case class ListRelatedTo(target: ResourceId, sourceType: DefinitionName, relations: Set[RelationName])   extends Operation[Set[ResourceId]]
  private[v3] final case class ListResources(resourceType: DefinitionName)                                     extends Operation[Set[ResourceId]]
  private[v3] final case class ResourceExists(resourceId: ResourceId)                                          extends Operation[Boolean]
  private[v3] final case class RemoveRelations(from: ResourceId, to: ResourceId, relations: Set[RelationName]) extends Operation[Unit]
  private[v3] final case class RemoveRelationsTo(target: ResourceId, sourceTypes: Set[DefinitionName], relationNames: Set[RelationName]) extends Operation[Unit]

  /**
   * Each helper lifts with error type Nothing, meaning the resulting PermissionIO declares no
   * failure of its own.
   */
  private[v3] def addResourceRoles(from: ResourceId, to: ResourceId, roles: Set[RoleId]): PermissionIO[Nothing, Unit] =
    PermissionIO.liftF(AddResourceRoles(from, to, roles))

  private[v3] def removeResourceRoles(from: ResourceId, to: ResourceId, roles: Set[RoleId]): PermissionIO[Nothing, Unit] =
    PermissionIO.liftF(RemoveResourceRoles(from, to, roles))

  private[v3] def getResourceRoles(from: ResourceId): PermissionIO[Nothing, Map[ResourceId, Set[RoleId]]] =
    PermissionIO.liftF(GetResourceRoles(from))

  private[v3] def getRoleById(roleId: RoleId): PermissionIO[Nothing, Option[Role]] =
    PermissionIO.liftF(GetRoleById(roleId))

  private[v3] def getRoles: PermissionIO[Nothing, Set[Role]] =
    PermissionIO.liftF(GetRoles)

  /**
   * With a target type this overload builds LoadEdges; the one-argument overload below builds
   * LoadAllTargetEdges instead, so the two share a name but emit different instructions.
   */
  private[v3] def loadDAG(source: ResourceId, targetType: DefinitionName): PermissionIO[Nothing, Vector[DagResult]] =
    PermissionIO.liftF(LoadEdges(source, targetType))

  private[v3] def loadDAG(source: ResourceId): PermissionIO[Nothing, Vector[DagResult]] =
    PermissionIO.liftF(LoadAllTargetEdges(source))

  /**
   * A val rather than a def, so this single PermissionIO value is built once when the object
   * initialises and reused by every caller.
   */
  private[v3] val loadAllDAG: PermissionIO[Nothing, Vector[DagResult]] =
    PermissionIO.liftF(LoadAllEdges)

  private[v3] def log(message: String, payload: Option[Any]): PermissionIO[Nothing, Unit] =
    PermissionIO.liftF(Log(message, payload))

  private[v3] def addRelations(
      from: ResourceId,
      to: ResourceId,
      relations: Set[RelationName]
  ): PermissionIO[PermissionError.CycleError, Unit] =
    // Uses liftEither instead of liftF because AddRelations already yields Either[CycleError,
    // Unit], which lifts the cycle failure into the PermissionIO error channel as CycleError
    // instead of Nothing.
    PermissionIO.liftEither(AddRelations(from, to, relations))

  private[v3] def listRelatedFrom(
      source: ResourceId,
      targetType: DefinitionName,
      relations: Set[RelationName]
  ): PermissionIO[Nothing, Set[ResourceId]] =
    PermissionIO.liftF(ListRelatedFrom(source, targetType, relations))

  private[v3] def listRelatedTo(
      target: ResourceId,
      sourceType: DefinitionName,
      relations: Set[RelationName]
  ): PermissionIO[Nothing, Set[ResourceId]] =
    PermissionIO.liftF(ListRelatedTo(target, sourceType, relations))

  private[v3] def removeRelations(
      from: ResourceId,
      to: ResourceId,
      relations: Set[RelationName]
  ): PermissionIO[Nothing, Unit] =
    PermissionIO.liftF(RemoveRelations(from, to, relations))

  /**
   * Takes sets of source types and relation names, matching the fields of RemoveRelationsTo.
   */
  private[v3] def removeRelationsTo(
      target: ResourceId,
      sourceTypes: Set[DefinitionName],
      relationNames: Set[RelationName]
  ): PermissionIO[Nothing, Unit] =
    PermissionIO.liftF(RemoveRelationsTo(target, sourceTypes, relationNames))

  private[v3] def deleteNode(node: ResourceId): PermissionIO[Nothing, Unit] =
    PermissionIO.liftF(DeleteNode(node))

  private[v3] def listResources(resourceType: DefinitionName): PermissionIO[Nothing, Set[ResourceId]] =
    PermissionIO.liftF(ListResources(resourceType))

  private[v3] def resourceExists(resourceId: ResourceId): PermissionIO[Nothing, Boolean] =
    PermissionIO.liftF(ResourceExists(resourceId))
}
