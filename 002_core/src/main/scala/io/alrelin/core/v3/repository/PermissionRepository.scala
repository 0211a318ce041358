/*
 * Declares the storage contract for a realm-scoped graph of resources, whose edges run from a
 * source to a target and carry either role grants or named relations. Edge loading returns
 * DagResult rows whose isRole flag lets one list hold both kinds. Only addRelations has a typed
 * error, a CycleError; every other operation is declared infallible.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.domain.{Namespace, Realm, ResourceId}
import io.alrelin.core.v3.request.PermissionError.CycleError
import io.alrelin.core.v3.schema.{DefinitionName, RelationName}
import zio.{IO, UIO}

/** Repository for permission operations (role grants) and relation operations (DAG edges) */
trait PermissionRepository:
  // === Permission operations ===
  def addRoles(realm: Realm, from: ResourceId, to: ResourceId, roles: Set[RoleId]): UIO[Unit]
  def removeRoles(realm: Realm, from: ResourceId, to: ResourceId, roles: Set[RoleId]): UIO[Unit]
  def getResourceRoles(realm: Realm, from: ResourceId): UIO[Map[ResourceId, Set[RoleId]]]
  /**
   * This overload returns the source's outgoing edges to targets of any type; the next one narrows
   * them to targets of targetType.
   */
  def loadEdges(realm: Realm, source: ResourceId): UIO[Vector[PermissionRepository.DagResult]]
  def loadEdges(
      realm: Realm,
      source: ResourceId,
      targetType: DefinitionName
  ): UIO[Vector[PermissionRepository.DagResult]]

  // === Relation operations ===
  def addRelations(realm: Realm, source: ResourceId, target: ResourceId, relations: Set[RelationName]): IO[CycleError, Unit]
  /**
   * Follows edges outward from source, keeping targets of targetType reached through any of the
   * given relations.
   */
  def listRelatedFrom(
      realm: Realm,
      source: ResourceId,
      targetType: DefinitionName,
      relations: Set[RelationName]
  ): UIO[Set[ResourceId]]
  /**
   * Mirror of listRelatedFrom: follows edges inward to target from sources of sourceType.
   */
  def listRelatedTo(
      realm: Realm,
      target: ResourceId,
      sourceType: DefinitionName,
      relations: Set[RelationName]
  ): UIO[Set[ResourceId]]
  def removeRelations(realm: Realm, source: ResourceId, target: ResourceId, relations: Set[RelationName]): UIO[Unit]
  /**
   * Removes edges into target from sources of any listed type under any listed relation name.
   */
  def removeRelationsTo(
      realm: Realm,
      target: ResourceId,
      sourceTypes: Set[DefinitionName],
      relationNames: Set[RelationName]
  ): UIO[Unit]

  // === Resource operations ===
  def listResources(realm: Realm, resourceType: DefinitionName): UIO[Set[ResourceId]]
  def resourceExists(realm: Realm, resourceId: ResourceId): UIO[Boolean]
  def deleteResource(realm: Realm, resourceId: ResourceId): UIO[Unit]

  // === Computation support ===
  /** Load all edges in the realm. */
  def loadAllEdges(realm: Realm): UIO[Vector[PermissionRepository.DagResult]]

/**
 * DagResult splits each endpoint into a String id, a type and a namespace, rather than using
 * ResourceId.
 */
object PermissionRepository:

  /** Result from DAG, enriched with realm context */
  final case class DagResult(
      graphId: Realm,
      sourceId: String,
      sourceType: DefinitionName,
      targetId: String,
      targetType: DefinitionName,
      label: RelationName,
      sourceNamespace: Namespace,
      targetNamespace: Namespace,
      isRole: Boolean
  )
