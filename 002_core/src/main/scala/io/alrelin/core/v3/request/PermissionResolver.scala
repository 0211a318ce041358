package io.alrelin.core.v3.request

import io.alrelin.core.v3.domain.{DAG, ResourceId}
import io.alrelin.core.v3.schema.{
  CheckedDefinition,
  CheckedSchema,
  Constraint,
  DefinitionName,
  Intersection,
  Path,
  Permission,
  PermissionAST,
  PermissionName,
  PermissionRef,
  RelationLink,
  RelationName,
  Union
}

import scala.collection.mutable

trait PermissionResolver {

  /**
   * Try to resolve a set of permissions for a given source and a list of targets in the referential based on the given schema
   * @param schema the schema that defined the permission
   * @param permissions the permission to look for
   * @param targetDefinition target definition (same as resolving targets.definition but used for optimization)
   * @param referential the referential with current data
   * @param source origin of the test
   * @param targets resources on which to apply check, must all be of the same definition (same as target in LookupResources)
   * @return a map associating each target with its resolved permissions
   */
  def resolvePermissionsSet[From: ResourceCodec, To: ResourceCodec](
      schema: CheckedSchema,
      permissions: Set[PermissionName],
      targetDefinition: CheckedDefinition,
      referential: DAG,
      source: From,
      targets: Set[To],
      strategy: TopologyResolution = ClassicTopologyResolution
  ): Map[To, PermissionResult] =
    val sourceId: ResourceId = source.toResourceId

    // keep permission defined in target definition
    val permissionsToResolve: Set[Permission] = permissions.flatMap(key => targetDefinition.permissions.get(key))

    val universe                         = Topology.fromDAG(referential)
    var targetMappings                   = strategy.smartOrderingMappings(universe, targets)
    // Every target is pre-seeded with an empty set, so each one appears in the returned map even
    // with no permission, always as TargetPermissions.
    val results: mutable.Map[To, mutable.Set[PermissionName]] = mutable.Map.empty
    targets.foreach(to => results += (to -> mutable.Set.empty))

    while targetMappings.nonEmpty do
      val (rid, matchingTargets) = targetMappings.head
      targetMappings             = targetMappings.tail // mutable next iteration

      // if no more target we can skip this resourceNode
      if matchingTargets.nonEmpty then
        val supportWildcard: Boolean =
          schema.definitions.get(rid.ref).exists(_.supportWildcard)

        // Wildcard definitions widen the check to the topology resolved from the universe;
        // otherwise only rid itself is tested.
        val resourceTopology =
          if supportWildcard then universe.resolveTopology(rid.unwrap, false).map(_.unwrap)
          else Iterable(rid.unwrap)

        var toResolve = permissionsToResolve // mutable iteration
        while toResolve.nonEmpty do
          val p = toResolve.head
          toResolve = toResolve.tail // next iteration

          // A success on rid grants the permission to every target mapped to it at once.
          if resolvePermission(schema, referential, sourceId, resourceTopology, p) then
            matchingTargets.foreach: to =>
              results(to) += p.id
    
    results.view.mapValues(s => TargetPermissions(s.toSet)).toMap

  /**
   * try to resolve a permission between a list of target and an origin (source)
   * this is mainly optimized for LookupResources where we want to find all resources on which user can apply a permission
   * (this solve the : origin X permission X what ?)
   * In this version, we resolve permission (mark any visited resources) on the first valid option
   * @param schema the schema containing the definition
   * @param referential the current data relations
   * @param source resource id from which the resolution start
   * @param targets every matching resources that can be reached using permission
   * @param permission the permission to resolve (contains the path from topology to targets)
   * @return true if origin has permission on target
   */
  def resolvePermission(
      schema: CheckedSchema,
      referential: DAG,
      source: ResourceId,
      targets: Iterable[ResourceId],
      permission: Permission
  ): Boolean =
    import ResolutionResult.Found

    // Looking for resolution on first success
    // intersectionMode will take care of discriminating Union and Intersection
    // ideally we should use a Trampoline monad to deal with recursion
    def go(
        targets: Iterable[ResourceId],
        lazyTargets: LazyList[ResourceId],
        ast: PermissionAST,
        intersectionMode: Boolean // if true we look for All otherwise we look for next success
    ): LazyList[ResolutionResult.Found] = ast match {
      // The definition is read from the first target only, so targets must be non-empty and share
      // that definition.
      case PermissionRef(permission) =>
        schema.definitions
          .get(targets.head.ref)
          .map: definition =>
            val result = definition.permissions
              .get(permission)
              .exists(resolvePermission(schema, referential, source, targets, _))

            if result then LazyList[Found](Found())
            else LazyList()
          .getOrElse(LazyList())

      // In intersection mode all found paths are kept so constraints can compare tracking;
      // otherwise only the first is taken.
      case Path(edges) =>
        // when resolving path we keep target as an origin (traveling graph in reverse)
        val lazyResults       = lazyTargets.map(target => resolvePath(schema, referential, target, source, edges))
        // in intersection mode we select all matching path, otherwise we take the first matching
        if intersectionMode then lazyResults.collect { case f: Found => f }
        else LazyList.from(lazyResults.collectFirst { case f: Found => f })

      // With lazy chaining, later branches are only evaluated if earlier ones produce no result.
      case Union(sub) =>
        // every sub expression is resolved in the current mode and results are chained lazily
        LazyList.from(sub).flatMap(a => go(targets, lazyTargets, a, intersectionMode))

      case Intersection(list, constraints) =>
        list match
          case sub :: xs =>
            // look for the first match of every expression since we might miss it otherwise
            val head = go(targets, lazyTargets, sub, intersectionMode = true)
            // Both sides run in intersection mode so every candidate path is kept. A
            // first-match-only search could drop the pair that satisfies the constraints.
            val tail = go(targets, lazyTargets, Intersection(xs), intersectionMode = true)
            // do a product of any success to apply constraints and only keep the all success
            for
              h <- head
              t <- tail
              if compatibleResult(h, t, constraints)
            yield Found(h.tracking ++ t.tracking)

          case Nil =>
            // One Found with empty tracking acts as the identity for the product above.
            LazyList(Found()) // an empty intersection always succeeds
    }

    // An EQ constraint passes only when both sides tracked a resource for that definition and it
    // is the same one. If either side lacks the key, the pair is rejected, e.g. {folder -> f1}
    // with {folder -> f1} passes, but {folder -> f1} with {} fails.
    def compatibleResult(left: Found, right: Found, constraints: List[Constraint]): Boolean =
      constraints.forall:
        case Constraint.EQ(nodeDef) =>
          left.tracking
            .get(nodeDef)
            .zip(right.tracking.get(nodeDef))
            .exists((leftValue, rightValue) => leftValue == rightValue)

    val lazyTargets = LazyList.from(targets)
    // nonEmpty forces only the first result, so resolution stops at the first success.
    go(targets, lazyTargets, permission.ast, intersectionMode = false).nonEmpty

  /**
   * recursive function to resolve a path for a given target
   * @param target the resource from which we start (we are traveling the graph in reverse)
   * @param source the searched source of the resolution
   * @param edges the path to follow from target to source
   * @return Found, with the resources met on the way, if the path leads from source to target; Deadend otherwise
   */
  private def resolvePath(
      schema: CheckedSchema,
      referential: DAG,
      target: ResourceId,
      source: ResourceId,
      edges: List[RelationName]
  ): ResolutionResult =

    edges match
      case relationName :: tail =>
        val links         = for
          definition <- schema.definitions.get(target.ref).toList
          relation   <- definition.relations.get(relationName).toList
          link       <- relation.links
        yield link
        var neighbours =
          for
            relations <- referential.value.get(target).toList
            target    <- relations.get(relationName).toList.flatten
          yield target

        var result = ResolutionResult.Deadend

        // Depth-first and stops at the first neighbour that yields Found, so only one path is ever
        // tracked per call.
        while (result == ResolutionResult.Deadend) && neighbours.nonEmpty do
          val next = neighbours.head
          neighbours = neighbours.tail

          // first test for direct relation (thus looking for 'next' that can be the source)
          result = resolvePath(schema, referential, next, source, tail)

          // if we are in a nested resource definition we also looks for nested relations
          var linksCopy = links
          // Nested links retry from the same neighbour with the transitive relation put before the
          // rest of the path. Only links whose definition matches the neighbour's ref (the
          // target's own for Left) apply.
          while (result == ResolutionResult.Deadend) && linksCopy.nonEmpty do
            val link = linksCopy.head
            linksCopy = linksCopy.tail
            link match
              case RelationLink(Left(_), Some(transitive)) if next.ref == target.ref =>
                result = resolvePath(schema, referential, next, source, transitive :: tail)
              case RelationLink(Right(definition), Some(transitive)) if next.ref == definition.id =>
                result = resolvePath(schema, referential, next, source, transitive :: tail)
              case _                                                                 =>
                ()
        // Tracking is keyed by definition, and outer frames add their target after inner ones. So
        // for a definition visited twice on one path, the resource nearest the starting target is
        // kept.
        result.track(target)
      case Nil                  =>
        // if we have exhausted path and match origin then we found a path
        // otherwise it's a deadend
        if (target == source)
          ResolutionResult.Found()
        else
          ResolutionResult.Deadend

  // Each Found keeps track of the resources resolved on its path; EQ constraints compare them
  private enum ResolutionResult:
    def track(resourceId: ResourceId): ResolutionResult = this match
      // A Deadend stays a Deadend; only Found records the resource.
      case Deadend               => Deadend
      case Found(tracking) => Found(tracking + (resourceId.ref -> resourceId))

    def pathResolved: Boolean = this match
      case Deadend => false
      case Found(_)   => true

    def toOption: Option[Found] = this match
      case Deadend       => None
      case found: Found => Some(found)

    case Deadend
    case Found(tracking: Map[DefinitionName, ResourceId] = Map.empty)

  sealed trait PermissionResult {
    def toSet: Set[PermissionName] = this match
      case NoSuchTarget                   => Set.empty
      case TargetPermissions(permissions) => permissions
  }
  object NoSuchTarget extends PermissionResult // target converted to ResourceId is not existing or referenced in schema
  final case class TargetPermissions(permissions: Set[PermissionName]) extends PermissionResult
}
