package io.alrelin.core.v3

import io.alrelin.core.v3.schema.*

/** Simple DSL to write less verbose schema/policy
  */
object dsl {
  extension (value: String) {

    /** Create a path that will be evaluated in the current definition
      */
    def toPath: Path                   = Path(List(RelationName(value)))
    def toPermissionRef: PermissionRef = PermissionRef(PermissionName(value))

    /** Create a path of two relations.
      */
    def #>(right: String): Path = Path(List(RelationName(value), RelationName(right)))

    def toRelationName: RelationName     = RelationName(value)
    def toPermissionName: PermissionName = PermissionName(value)
    def toDefinitionName: DefinitionName = DefinitionName(value)

    def link: RelationLink[DefinitionName]                           = RelationLink[DefinitionName](DefinitionName(value))
    /**
     * The relation is resolved on the linked definition, not on the current one.
     */
    def link(transitiveRelation: String): RelationLink[DefinitionName] =
      RelationLink[DefinitionName](DefinitionName(value), Some(RelationName(transitiveRelation)))
  }

  extension (left: PermissionAST) {

    /** Simplify merge of multiple Union.
      *
      * If you use any other AST type, it will behave normally. for example:
      *
      * a |+| b |+| c == Union(a,b,c)
      */
    def |+|(right: PermissionAST): Union = {
      (left, right) match {
        // Only a top-level Union is flattened. Left items stay first and duplicates are kept.
        case (Union(left), Union(right)) => Union(left ++ right)
        // Here x is prepended, so a |+| (b |+| c) also gives Union(a, b, c).
        case (x, Union(right))           => Union(x :: right)
        case (Union(left), x)            => Union(left ++ List(x))
        case (x, y)                      => Union(List(x, y))
      }
    }

    /** Simplify merge of multiple Intersection.
      *
      * If you use any other AST type, it will behave normally. for example:
      *
      * a |&| b |&| c == Intersection(a,b,c)
      */
    def |&|(right: PermissionAST): Intersection = {
      (left, right) match {
        // Both operand lists and both constraint lists are concatenated, left first.
        case (Intersection(left, leftConstraints), Intersection(right, rightConstraints)) =>
          Intersection(left ++ right, leftConstraints ++ rightConstraints)
        // The right intersection's constraints are kept as they are. A plain x adds none.
        case (x, Intersection(right, constraints))                                    => Intersection(x :: right, constraints)
        case (Intersection(left, constraints), x)                                     => Intersection(left ++ List(x), constraints)
        case (x, y)                                                                   => Intersection(List(x, y))
      }
    }
  }

  /**
   * This chains with the String #>, so "a" #> "b" #> "c" gives Path(List(a, b, c)).
   */
  extension (left: Path) {

    /** Append a relation to the end of the path
      */
    def #>(right: String): Path = Path(left.chain ++ List(RelationName(right)))
  }
}
