/*
 * Defines the closed set of failures a permission request can raise, each a RuntimeException whose
 * message is built from the case's fields. Because the parent is sealed, matches over these four
 * cases can be checked for exhaustiveness.
 */
package io.alrelin.core.v3.request

import io.alrelin.core.v3.domain.{DAG, ResourceId}
import io.alrelin.core.v3.schema.DefinitionName

/**
 * cause defaults to null, which RuntimeException takes as having no cause; none of the cases below
 * passes one.
 */
sealed abstract class PermissionError(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
object PermissionError {
  final case class NoLicensesFound(msg: String)      extends PermissionError(msg) {
    override def toString(): String = s"NoLicensesFound($msg)"
  }
  final case class SchemaNotRespected(msg: String)   extends PermissionError(msg) {
    override def toString(): String = s"SchemaNotRespected($msg)"
  }
  final case class CycleError(source: ResourceId, target: ResourceId, dag: DAG)
      extends PermissionError(s"Cycle error: $source -> $target in $dag") {
    override def toString(): String = s"CycleError($source, $target, $dag)"
  }
  final case class UnknownDefinition(ref: DefinitionName) extends PermissionError(s"Unknown definition: $ref") {
    override def toString(): String = s"UnknownDefinition($ref)"
  }
}
