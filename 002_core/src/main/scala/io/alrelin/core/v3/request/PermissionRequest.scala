/*
 * Typed resources are turned into ResourceIds through their codecs and checked against the schema
 * from withSchema before any call goes to Operation. Ids that come back are decoded again, and ids
 * the codec can't decode are dropped. Adding relations adds a cycle check on a DAG loaded from the
 * target. Permission resolution loads the edges reachable from the source and expands role edges
 * into the relations each role grants on the target's definition through buildDag. It then passes
 * the graph to resolvePermissionsSet. Each method widens its errors to the narrowest
 * PermissionError subtype it can raise.
 */
package io.alrelin.core.v3.request

import cats.implicits._
import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.v3.Role
import io.alrelin.core.v3.domain.{DAG, LogDAG, ResourceId}
import io.alrelin.core.v3.repository.PermissionRepository.DagResult
import io.alrelin.core.v3.request.PermissionError.CycleError
import io.alrelin.core.v3.request.PermissionIO.{fromOption, raiseWhen, withSchema}
import io.alrelin.core.v3.schema.{CheckedDefinition, DefinitionName, PermissionName, RelationLink, RelationName, SelfReference}
object PermissionRequest extends PermissionResolver {

  def addResourceRoles[From, To](
      from: From,
      to: To,
      roles: Set[RoleId]
  )(implicit codecFrom: ResourceEncoder[From], codecTo: ResourceEncoder[To]): PermissionIO[Nothing, Unit] =
    // No schema check runs here: both ids are encoded and passed straight to Operation, so the
    // error type stays Nothing.
    Operation.addResourceRoles(from.toResourceId, to.toResourceId, roles)

  def removeResourceRoles[From, To](
      from: From,
      to: To,
      roles: Set[RoleId]
  )(implicit codecFrom: ResourceEncoder[From], codecTo: ResourceEncoder[To]): PermissionIO[Nothing, Unit] =
    Operation.removeResourceRoles(from.toResourceId, to.toResourceId, roles)

  def getResourceRoles[From, To](
      from: From
  )(implicit encoderFrom: ResourceEncoder[From], decoderTo: ResourceDecoder[To]): PermissionIO[Nothing, Map[To, Set[RoleId]]] =
    // Keys the decoder can't turn into a To are skipped silently. If two keys decode to the same
    // To, toMap keeps the later entry.
    Operation.getResourceRoles(encoderFrom.encodeResource(from)).map { x =>
      x.view.flatMap { case (k, v) => decoderTo.decodeResource(k).map((_, v)) }.toMap
    }

  def getRoles: PermissionIO[Nothing, Set[Role]] =
    Operation.getRoles

  def getRoleById(id: RoleId): PermissionIO[Nothing, Option[Role]] =
    Operation.getRoleById(id)

  def addRelations[From, To](
      from: From,
      to: To,
      relations: Set[RelationName]
  )(implicit codecFrom: ResourceEncoder[From], codecTo: ResourceEncoder[To]): PermissionIO[PermissionError, Unit] = {
    for {
      // The schema is checked on the definitions carried by the encoded ids before any graph is
      // read, so a relation the schema doesn't allow fails without touching storage.
      _ <- checkRelations(from.toResourceId.ref, to.toResourceId.ref, relations).leftWiden[PermissionError]
      target = to.toResourceId
      source = from.toResourceId
      // Load the reverse DAG
      reverseDAG <- loadDAG[PermissionError](target, source.ref)
      // Check if target has any of the relations already, then it would be a cycle
      _ <- raiseWhen(reverseDAG.haveTransitiveRelations(relations, target, source))(CycleError(source, target, reverseDAG))
      // The write runs only after both the schema check and the cycle check have passed.
      _ <- Operation.addRelations(from.toResourceId, to.toResourceId, relations).leftWiden[PermissionError]
    } yield ()
  }

  def removeRelations[From, To](
      from: From,
      to: To,
      relations: Set[RelationName]
  )(implicit codecFrom: ResourceEncoder[From], codecTo: ResourceEncoder[To]): PermissionIO[PermissionError.SchemaNotRespected, Unit] =
    // `*>` runs the schema check first, and its failure stops the removal from being issued.
    checkRelations(from.toResourceId.ref, to.toResourceId.ref, relations) *> Operation
      .removeRelations(from.toResourceId, to.toResourceId, relations)
      .leftWiden[PermissionError.SchemaNotRespected]

  def removeRelationsTo[To](
      target: To,
      fromDefinition: DefinitionName,
      relationName: RelationName
  )(implicit codecTo: ResourceCodec[To]): PermissionIO[PermissionError.SchemaNotRespected, Unit] =
    removeRelationsTo(
      target = target,
      fromDefinitions = Set(fromDefinition),
      relationNames = Set(relationName)
    )

  def removeRelationsTo[To](
      target: To,
      fromDefinitions: Set[DefinitionName],
      relationNames: Set[RelationName]
  )(implicit codecTo: ResourceCodec[To]): PermissionIO[PermissionError.SchemaNotRespected, Unit] =
    // Every source definition and the target's definition must exist in the schema. The relation
    // names themselves are not looked up in the schema here.
    fromDefinitions.toList.traverse_(checkDefinition) *>
      checkDefinition(codecTo.definition) *>
      Operation
        .removeRelationsTo(target.toResourceId, fromDefinitions, relationNames)
        .leftWiden[PermissionError.SchemaNotRespected]

  def listResources[A](implicit codec: ResourceCodec[A]): PermissionIO[PermissionError.SchemaNotRespected, Set[A]] =
    // Stored ids that the codec can't decode are left out of the returned set.
    checkDefinition(codec.definition) *> Operation
      .listResources(codec.definition)
      .map(_.flatMap(codec.decodeResource(_)))
      .leftWiden[PermissionError.SchemaNotRespected]

  def listRelatedFrom[From, To](
      source: From,
      relations: Set[RelationName]
  )(implicit codecFrom: ResourceCodec[From], codecTo: ResourceCodec[To]): PermissionIO[PermissionError.SchemaNotRespected, Set[To]] = {
    // The check uses the codecs' definitions, so From is the relation's start and To its end, the
    // same direction as listRelatedTo.
    checkRelations[From, To](relations) *> Operation
      .listRelatedFrom(
        source.toResourceId,
        codecTo.definition,
        relations
      )
      .map(_.flatMap(codecTo.decodeResource(_)))
      .leftWiden[PermissionError.SchemaNotRespected]
  }

  def listRelatedTo[From, To](
      target: To,
      relations: Set[RelationName]
  )(implicit codecFrom: ResourceCodec[From], codecTo: ResourceCodec[To]): PermissionIO[PermissionError.SchemaNotRespected, Set[From]] = {
    // Results are decoded with codecFrom, because these are the sources pointing at the given
    // target.
    checkRelations[From, To](relations) *> Operation
      .listRelatedTo(
        target.toResourceId,
        codecFrom.definition,
        relations
      )
      .map(_.flatMap(codecFrom.decodeResource(_)))
      .leftWiden[PermissionError.SchemaNotRespected]
  }

  def resourceExists[A](
      resourceId: A
  )(implicit codec: ResourceCodec[A]): PermissionIO[PermissionError.SchemaNotRespected, Boolean] = {
    checkDefinition(codec.definition) *> Operation
      .resourceExists(
        codec.encodeResource(resourceId)
      )
      .leftWiden[PermissionError.SchemaNotRespected]
  }

  /** @param source
    *   the source resource (from)
    * @param target
    *   the target resource (to)
    * @return
    *   Left(UnknownDef) or Right(Permissions)
    */
  def resolveAll[From, To](
      source: From,
      target: To,
      permissions: Set[PermissionName]
  )(implicit codecFrom: ResourceCodec[From], codecTo: ResourceCodec[To]): PermissionIO[PermissionError.UnknownDefinition, PermissionResult] = {
    // Delegates with a single-element set. If the target is absent from the resulting map,
    // NoSuchTarget is returned instead.
    resolveAll(source, Set(target), permissions).map(_.getOrElse(target, NoSuchTarget))
  }

  def resolveAll[From, To](
      source: From,
      targets: Set[To],
      permissions: Set[PermissionName]
  )(implicit codecFrom: ResourceCodec[From], codecTo: ResourceCodec[To]): PermissionIO[PermissionError.UnknownDefinition, Map[To, PermissionResult]] = for {
    // The target's definition must be in the schema, otherwise UnknownDefinition is raised before
    // any graph is loaded.
    schema <- withSchema
    definition <- fromOption(
      schema.definitions.get(codecTo.definition),
      PermissionError.UnknownDefinition(codecTo.definition)
    )
    // Loading can't fail here (Nothing), so the error is only widened to fit the
    // for-comprehension.
    referentialAndLogDag <- loadDAGWithLogDag[Nothing](source.toResourceId, codecTo.definition)
      .leftWiden[PermissionError.UnknownDefinition]
    (referential, logDag) = referentialAndLogDag
    // The readable DAG, with roles shown as single edges, is logged before resolution runs on the
    // expanded graph.
    _ <- Operation
      .log("resolve permission on the following DAG", Some(logDag))
      .leftWiden[PermissionError.UnknownDefinition]
  } yield resolvePermissionsSet(schema, permissions, definition, referential, source, targets)

  /**
   * Unlike resolveAll, the edges are loaded from the source without restricting them to the
   * target's definition. Nothing is logged, the LogDAG is discarded, and the given strategy is
   * passed on to resolution.
   */
  def resolveOnAllTarget[From, To](
      source: From,
      targets: Set[To],
      permissions: Set[PermissionName],
      strategy: TopologyResolution
  )(implicit codecFrom: ResourceCodec[From], codecTo: ResourceCodec[To]): PermissionIO[PermissionError.UnknownDefinition, Map[To, PermissionResult]] = for {
    schema <- withSchema
    definition <- fromOption(
      schema.definitions.get(codecTo.definition),
      PermissionError.UnknownDefinition(codecTo.definition)
    )
    edges <- Operation.loadDAG(source.toResourceId)
    // Only roles whose ids appear as labels of role edges are kept, so buildDag sees just the
    // roles this graph uses.
    rolesIds = RelationName.unwrapAll(edges.filter(_.isRole).map(_.label).toSet)
    mapRoles <- Operation.getRoles
      .map(_.filter(r => rolesIds.contains(r.id)).map(role => role.id -> role).toMap)
      .leftWiden[PermissionError.UnknownDefinition]
  } yield resolvePermissionsSet(schema, permissions, definition, buildDag(edges, mapRoles)._1, source, targets, strategy)

  def deleteNode[A](node: A)(implicit codec: ResourceCodec[A]): PermissionIO[PermissionError.SchemaNotRespected, Unit] = {
    // The definition is taken from the encoded id's ref rather than from codec.definition.
    checkDefinition(node.toResourceId.ref) *>
      Operation.deleteNode(node.toResourceId).leftWiden[PermissionError.SchemaNotRespected]
  }

  private def checkRelations[From, To](
      relations: Set[RelationName]
  )(implicit codecFrom: ResourceCodec[From], codecTo: ResourceCodec[To]): PermissionIO[PermissionError.SchemaNotRespected, Unit] =
    checkRelations(
      codecFrom.definition,
      codecTo.definition,
      relations
    )

  private def checkRelations(
      from: DefinitionName,
      to: DefinitionName,
      relations: Set[RelationName]
  ): PermissionIO[PermissionError.SchemaNotRespected, Unit] = withSchema.flatMap { schema =>
    // The `to` side of a Right link isn't compared here because the link is looked up in `to`'s
    // own definition.
    def isMatchingLink(
        from: DefinitionName,
        to: DefinitionName,
        relation: RelationLink[Either[SelfReference, CheckedDefinition]]
    ): Boolean = {
      relation.definition match {
        // a self reference only matches a relation between two nodes of the same definition
        case Left(d)  => (from == to) && (from == d)
        case Right(d) => d.id == from
      }
    }

    for {
      // Relations are declared on the target definition, so the lookup goes through `to`, not
      // `from`.
      definition <- fromOption(
        schema.definitions.get(to),
        PermissionError.SchemaNotRespected(s"Can't find $to node")
      )
      // traverse_ stops at the first failing relation, and an empty set passes. A name missing
      // from the definition raises the first error. A relation that exists but has no link
      // starting from `from` raises the second: for example, a folder relation that links only to
      // folders, requested from a document.
      _ <- relations.toList.traverse_ { relation =>
        fromOption(
          definition.relations.get(relation),
          PermissionError.SchemaNotRespected(s"Can't find relation $relation from $from to $to")
        ).ensure(PermissionError.SchemaNotRespected(s"Relation $relation doesn't start from $from to $to."))(
          _.links.exists(link => isMatchingLink(from, to, link))
        )

      }
    } yield ()

  }

  /**
   * Uses the target id's definition as the type that limits the loaded DAG.
   */
  def loadDAG(source: ResourceId, target: ResourceId): PermissionIO[Nothing, DAG] =
    loadDAG(source, target.ref)

  def loadDAG[A](source: ResourceId, targetType: DefinitionName): PermissionIO[A, DAG] =
    loadDAGWithLogDag(source, targetType).map(_._1)

  // Role edges are expanded into the relations the role grants on the target type,
  // while the log DAG keeps the role edge itself.
  private def buildDag(edges: Vector[DagResult], roles: Map[RoleId, Role]): (DAG, LogDAG) = {
    // Folds the edges into two graphs at once: the DAG used for resolution and a display DAG for
    // logging.
    val (dag, showDag) = edges.foldLeft((DAG.empty, DAG.empty)) { case ((dag, showDag), edge) =>
      if (edge.isRole)
        (
          roles
            .get(RoleId(edge.label))
            .flatMap(_.permissions.get(edge.targetType)) match {
            // Each relation the role grants on the target's definition becomes its own edge. For
            // example, a role granting Set(read, write) on document turns one user→doc role edge
            // into a read edge and a write edge.
            case Some(relations) =>
              relations.foldLeft(dag)(
                _.addRelation(
                  ResourceId(edge.sourceId, edge.sourceType, edge.sourceNamespace),
                  ResourceId(edge.targetId, edge.targetType, edge.targetNamespace),
                  _
                )
              )
            // When the role is unknown, or grants nothing on this definition, no edge is added,
            // but the target is still recorded as an orphan node.
            case None => dag.addOrphan(ResourceId(edge.targetId, edge.targetType, edge.targetNamespace))
          },
          showDag.addRelation(
            ResourceId(edge.sourceId, edge.sourceType, edge.sourceNamespace),
            ResourceId(edge.targetId, edge.targetType, edge.targetNamespace),
            RelationName(s"role<${edge.label}>")
          )
        )
      else
        (
          dag.addRelation(
            ResourceId(edge.sourceId, edge.sourceType, edge.sourceNamespace),
            ResourceId(edge.targetId, edge.targetType, edge.targetNamespace),
            edge.label
          ),
          showDag.addRelation(
            ResourceId(edge.sourceId, edge.sourceType, edge.sourceNamespace),
            ResourceId(edge.targetId, edge.targetType, edge.targetNamespace),
            edge.label
          )
        )
    }
    // Only the display graph is wrapped as LogDAG. The resolution DAG is returned as it is.
    dag -> LogDAG(showDag)
  }

  /**
   * Fetches every role without filtering, since every edge is loaded.
   */
  def loadAllDAG[A]: PermissionIO[A, (DAG, LogDAG)] = for {
    edges <- Operation.loadAllDAG
    mapRoles <- Operation.getRoles.map(_.map(role => role.id -> role).toMap).leftWiden[A]
  } yield buildDag(edges, mapRoles)

  def loadDAGWithLogDag[A](source: ResourceId, targetType: DefinitionName): PermissionIO[A, (DAG, LogDAG)] = for {
    edges <- Operation.loadDAG(source, targetType)
    // Same filtering as in resolveOnAllTarget: only roles named by role edges are fetched into the
    // map.
    rolesIds = RelationName.unwrapAll(edges.filter(_.isRole).map(_.label).toSet)
    mapRoles <- Operation.getRoles
      .map(_.filter(r => rolesIds.contains(r.id)).map(role => role.id -> role).toMap)
      .leftWiden[A]
  } yield buildDag(edges, mapRoles)

  /**
   * Checks only that the name is a key of the schema's definitions. The schema value is discarded
   * by void.
   */
  private def checkDefinition(definition: DefinitionName): PermissionIO[PermissionError.SchemaNotRespected, Unit] =
    withSchema
      .ensure(PermissionError.SchemaNotRespected(s"Definition $definition doesn't exist."))(
        _.definitions.contains(definition)
      )
      .void

}
