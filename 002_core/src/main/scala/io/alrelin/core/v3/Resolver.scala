/*
 * Resolves an unchecked schema into a checked one by replacing each relation link's definition
 * name with the resolved definition. It fails with a message on an unknown name or a circular
 * reference. All steps run in Resolution, which threads one ResolutionState holding a breadcrumb
 * set (the current path) and a cache of finished definitions.
 */
package io.alrelin.core.v3

import cats.implicits._
import io.alrelin.core.v3.Resolution._
import io.alrelin.core.v3.schema._

object Resolver {

  /**
   * Starts with no breadcrumbs and an empty cache; runA keeps only the result and drops the final
   * state.
   */
  def resolve(schema: UncheckedSchema): Either[String, CheckedSchema] =
    resolveSchema(schema)
      .runA(ResolutionState(Set.empty, Map.empty))
      .value
      .value

  private def resolveSchema(schema: UncheckedSchema): Resolution[CheckedSchema] = for {
    definitions <- schema
      .definitions
      .toList
      .traverse { case (definitionName, uncheckedDefinition) =>
        // Breadcrumbs are cleared after each top-level definition, so the next one starts on an
        // empty path.
        resolveDefinition(schema, uncheckedDefinition)
          .map(definition => definitionName -> definition)
          <* resetBreadcrumbs
      }
      .map(_.toMap)
  } yield Schema(schema.domain, definitions)

  private def resolveDefinition(schema: UncheckedSchema, definition: UncheckedDefinition): Resolution[CheckedDefinition] =
    checkResolutionCache(definition.id) {
      for {
        breadcrumbs <- getBreadcrumbs
        // If A links to B and B links to A, resolving A pushes A, and B then reaches A with
        // breadcrumbs {A, B} and fails.
        _ <- if (breadcrumbs.contains(definition.id))
          Resolution.fail[Unit](s"Circular deps detected, already pass on ${definition.id} : $breadcrumbs")
        else Resolution.unit

        // each relation is resolved with the current definition on the breadcrumbs
        relations <- definition.relations
          .traverse(relation => push(definition.id) *> resolveRelation(schema, definition.id, relation).map(r => (r.id, r)) <* pop(definition.id))
          .map(_.toMap)
      } yield CheckedDefinition(
        id = definition.id,
        supportWildcard = definition.supportWildcard,
        relations = relations,
        permissions = definition.permissions.map(p => (p.id, p)).toMap)
    }

  /**
   * A cache hit returns before the body runs, so a finished definition is neither rebuilt nor
   * checked for cycles again.
   */
  private def checkResolutionCache(definitionName: DefinitionName)(resolve: Resolution[CheckedDefinition]): Resolution[CheckedDefinition] = for {
    state <- getState
    cachedDefinition = state.cache.get(definitionName)
    definition <- cachedDefinition match {
      case Some(cachedDefinition) =>
        Resolution.pure(cachedDefinition)

      case None => for {
        newDefinition <- resolve
        _ <- modifyState(s => s.copy(cache = s.cache + (definitionName -> newDefinition)))
      } yield newDefinition
    }
  } yield definition

  private def resolveRelation(schema: UncheckedSchema, from: DefinitionName, relation: UncheckedRelation): Resolution[CheckedRelation] = {
    for {
      resolvedDefinitions <- relation.links.traverse { link =>
        // A link back to the owning definition becomes Left(from) without recursing, so a direct
        // self-reference is not treated as a cycle.
        if (link.definition == from)
          Resolution.pure(RelationLink[Either[SelfReference, CheckedDefinition]](Left(from), link.transitiveRelation))
        else for {
          d <- Resolution.fromEither(schema.definitions.get(link.definition).toRight(s"can't find definition ${link.definition}"))
          d <- resolveDefinition(schema, d)
        } yield RelationLink[Either[SelfReference, CheckedDefinition]](Right(d), link.transitiveRelation)
      }
    } yield Relation(relation.id, resolvedDefinitions)
  }

  // State manipulation function
  private val getBreadcrumbs: Resolution[Set[DefinitionName]] = getState.map(_.breadcrumbs)

  private def push(definition: DefinitionName) = modifyState(s => s.copy(breadcrumbs = s.breadcrumbs + definition))

  /**
   * Because breadcrumbs are a set, this removes the name outright.
   */
  private def pop(definition: DefinitionName) = modifyState(s => s.copy(breadcrumbs = s.breadcrumbs - definition))

  private def resetBreadcrumbs = modifyState(s => s.copy(breadcrumbs = Set()))

}
