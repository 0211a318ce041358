/*
 * Models a permission schema. Distinct string subtypes name each kind of element, and generic
 * Relation and Schema types are used twice: with plain definition names (unchecked) and with
 * resolved definitions (checked). Each permission is a tree of references, relation paths, unions
 * and constrained intersections.
 */
package io.alrelin.core.v3

import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Subtype

object schema {
  /**
   * As a zio-prelude Subtype, the value is a String at runtime but a separate type at compile
   * time.
   */
  object DomainName extends Subtype[String] with Extended[String]
  type DomainName = DomainName.Type

  object RelationName extends Subtype[String] with Extended[String]
  type RelationName = RelationName.Type

  object DefinitionName extends Subtype[String] with Extended[String]
  type DefinitionName = DefinitionName.Type

  object PermissionName extends Subtype[String] with Extended[String]
  type PermissionName = PermissionName.Type

  object ConstraintName extends Subtype[String] with Extended[String]
  type ConstraintName = ConstraintName.Type

  final case class Relation[A](id: RelationName, links: List[RelationLink[A]])
  /**
   * transitiveRelation defaults to None, so a link may point at a definition alone.
   */
  final case class RelationLink[A](definition: A, transitiveRelation: Option[RelationName] = None)

  enum Constraint {
    case EQ(onNodeType: DefinitionName)
  }

  sealed trait PermissionAST
  final case class PermissionRef(id: PermissionName) extends PermissionAST
  final case class Path(chain: List[RelationName]) extends PermissionAST
  /**
   * constraint returns a new Intersection with the newest constraint first: applying EQ(a) then
   * EQ(b) gives List(EQ(b), EQ(a)).
   */
  final case class Intersection(
      sub: List[PermissionAST],
      constraints: List[Constraint] = Nil
  ) extends PermissionAST {

    // Prepends the constraint to the existing ones
    def constraint(constraint: Constraint): PermissionAST = Intersection(
      sub,
      constraint :: constraints
    )
  }

  final case class Union(
      sub: List[PermissionAST]
  ) extends PermissionAST

  final case class Permission(
      id: PermissionName,
      ast: PermissionAST
  )

  final case class UncheckedDefinition(
      id: DefinitionName,
      supportWildcard: Boolean = false,
      relations: List[UncheckedRelation] = Nil,
      permissions: List[Permission] = Nil
  )

  /**
   * Relations and permissions are maps here, not lists as in UncheckedDefinition.
   */
  final case class CheckedDefinition(
      id: DefinitionName,
      supportWildcard: Boolean,
      relations: Map[RelationName, CheckedRelation],
      permissions: Map[PermissionName, Permission]
  )

  type SelfReference = DefinitionName

  final case class Schema[A](
      domain: DomainName,
      definitions: Map[DefinitionName, A]
  )

  type UncheckedSchema = Schema[UncheckedDefinition]
  type CheckedSchema   = Schema[CheckedDefinition]

  type UncheckedRelation = Relation[DefinitionName]
  /**
   * Left carries only a definition name, while Right embeds the full checked definition.
   */
  type CheckedRelation   = Relation[Either[SelfReference, CheckedDefinition]]

  final case class ResolutionState(
      breadcrumbs: Set[DefinitionName],
      cache: Map[DefinitionName, CheckedDefinition]
  )
}
