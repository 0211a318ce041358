/*
 * Turns a record of executed permission operations into readable debug text. Each PermissionLog
 * pairs one Operation with how long it ran, and a PermissionReport groups those logs with the
 * realm, the request label and the total time. printDebug builds the report by passing each logged
 * operation through logOperation, which turns each matched Operation case into an English
 * sentence.
 */
package io.alrelin.core.v3.request

import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.Operation._

import java.time.Duration

final case class PermissionLog(op: Operation[_], execTime: Duration)
object PermissionLog {

  final case class PermissionReport(realm: Realm, label: String, execTime: Duration, logs: Vector[PermissionLog]) {

    /**
     * Builds a header line with the label, the realm and the total milliseconds, then one indented
     * line per log in the Vector's order, joined by newlines. An empty logs Vector leaves the
     * detail section blank.
     */
    def printDebug: String = {
      val opsLogs = logs
        .map(log => {
          // Duration.toMillis truncates, so an operation lasting 1.9 ms prints as [1 ms], and
          // anything under one millisecond prints as [0 ms].
          s"    [${log.execTime.toMillis} ms] > ${logOperation(log.op)}"
        })
        .mkString("\n")

      s"""
         |Executed permission request "$label" on realm ${realm} in ${execTime.toMillis} millis. Here is the details :
         |
         |${opsLogs}
    """.stripMargin
    }

  }

  def logOperation(op: Operation[_]): String = {
    op match {
      case LoadEdges(source, targetType) =>
        s"Load DAG between ${source} and ${targetType}."
      case LoadAllTargetEdges(source) =>
        s"Load DAG to all targets from ${source}."
      case LoadAllEdges =>
        s"Load all DAG"
      // A Log operation is described as an empty string, so printDebug still emits its timing line
      // but with nothing after the arrow.
      case Log(_, _) =>
        ""
      case AddRelations(from, to, relations) =>
        s"Add relations between ${from} and ${to} : ${relations.mkString(", ")}."
      case DeleteNode(node) =>
        s"Delete node $node."
      case ListRelatedFrom(source, target, relation) =>
        s"List related node ${target} from ${source} with existing relation ${relation}."
      case ListRelatedTo(target, source, relation) =>
        s"List related node ${source} to ${target} with existing relation ${relation}."
      case ListResources(resourceType) =>
        s"List resources of type ${resourceType}."
      case ResourceExists(resourceId) =>
        s"Check resource ${resourceId} exists."
      case RemoveRelations(from, to, relations) =>
        s"Remove relations from ${from} to ${to} : ${relations.mkString(",")}."
      case RemoveRelationsTo(target, source, relation) =>
        s"Delete related ${source} with ${relation} from ${target}."
      case GetRoles =>
        s"Get all roles"
      case GetRoleById(id) =>
        s"Get role by ${id}"
      case GetResourceRoles(from) =>
        s"Get resource roles ${from}"
      case AddResourceRoles(id, from, roles) =>
        s"Add roles from ${id} to ${from}: ${roles}"
      case RemoveResourceRoles(id, from, roles) =>
        s"Remove roles from ${id} to ${from}: ${roles}"
    }
  }

}
