/*
 * Defines the errors for a permission check that fails or cannot run, each passed to ConsoleError
 * as a kind, title, message and optional cause. MissingPermission builds its message when
 * constructed by passing its map to prettyMissingPermissions. That method renders each resource
 * with prettyResource and lists the names of the missing permissions. PermissionApiError wraps a
 * failure to retrieve permissions as an internal error.
 */
package io.alrelin.core.service.platform

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}

/**
 * Sealed, so the two case classes in the companion are the only subclasses a match must cover.
 */
sealed abstract class PermissionError(
    kind: ConsoleErrorKind,
    title: String,
    message: String,
    cause: Option[Throwable]
) extends ConsoleError(kind, title, message, cause)

object PermissionError {
  /**
   * Produces one line per rendered resource, with permission names sorted. Lines are joined by
   * newlines with no trailing newline. For example, names "b" and "a" on Topic("orders", None)
   * give "- a, b on topic orders". An empty map gives an empty string.
   */
  private def prettyMissingPermissions(missingPermissionsByResource: Map[Resource, Set[PlatformPermission]]): String =
    missingPermissionsByResource
      .map { case (resource, missingPermission) =>
        // Resources are rendered before sorting, so lines order by the readable text. Mapping the Map
        // keys it by that text, so distinct resources that render the same give one line.
        prettyResource(resource) -> missingPermission.toList.map(_.entryName).sorted
      }
      .toList
      .sortBy { case (resource, _) => resource }
      .map { case (resource, missingPermissions) => s"- ${missingPermissions.mkString(", ")} on $resource" }
      .mkString("\n")

  /**
   * Cases are tried in order, so Env.AllClusters is checked before Env(slug) and gets its own
   * text.
   */
  private def prettyResource(resource: Resource): String = {
    resource match {
      case Resource.User(email)                  => s"user $email"
      case Resource.Group(slug)                  => s"group $slug"
      case Resource.PublicToken(id)              => s"token $id"
      case Resource.Env.AllClusters              => "all clusters"
      case Resource.Env(slug)                    => s"environment $slug"
      case Resource.Platform                     => "platform"
      case Resource.Rbac                         => "RBAC"
      case Resource.GovernanceApplication(app)   => s"application $app"
      case Resource.GovernanceApplicationInstance(appInstance, app) =>
        s"application instance $appInstance of application $app"
      // Only the group name is shown; the second field is ignored.
      case Resource.GovernanceApplicationGroup(name, _) => s"application group $name"
      case Resource.Cluster(clusterId)                  => s"cluster with ID $clusterId"
      case Resource.Topic(topic, None)                  => s"topic $topic"
      case Resource.Topic(topic, Some(clusterId))       => s"topic $topic of cluster with ID $clusterId"
      case Resource.ConsumerGroup(cgroup, None)         => s"consumer group $cgroup"
      case Resource.ConsumerGroup(cgroup, Some(clusterId)) =>
        s"consumer group $cgroup of cluster with ID $clusterId"
      case Resource.Subject(subject, None)           => s"subject $subject"
      case Resource.Subject(subject, Some(clusterId)) => s"subject $subject of cluster with ID $clusterId"
      case Resource.KsqlDB(name, None)            => s"ksqlDB server $name"
      case Resource.KsqlDB(name, Some(clusterId)) => s"ksqlDB server $name of cluster with ID $clusterId"
      // The namespace decides how much cluster context is added. The text names the connect
      // cluster before the kafka cluster, the reverse of the field order.
      case Resource.KafkaConnect(namespace, connectorNameOrPattern) =>
        namespace match {
          case Resource.KafkaConnectNamespace.Root =>
            s"connector $connectorNameOrPattern"
          case Resource.KafkaConnectNamespace.ClusterId(clusterId) =>
            s"connector $connectorNameOrPattern of kafka cluster with ID $clusterId"
          case Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, connectId) =>
            s"connector $connectorNameOrPattern of kafka connect cluster with ID $connectId and kafka cluster with ID $clusterId"
        }
    }
  }

  /**
   * Forbidden error whose message is fixed at construction. With an empty map the message ends
   * right after the "Missing permissions:" line and its newline.
   */
  final case class MissingPermission(missingPermissionsByResource: Map[Resource, Set[PlatformPermission]])
      extends PermissionError(
        kind = ConsoleErrorKind.Forbidden,
        title = "Missing permission",
        message = s"""You have insufficient permissions to perform this operation. Missing permissions:
                     |${prettyMissingPermissions(missingPermissionsByResource)}""".stripMargin,
        cause = None
      )

  /**
   * The cause is kept so the original exception reaches ConsoleError. The user-facing message does
   * not include its text.
   */
  final case class PermissionApiError(errorCause: Throwable)
      extends PermissionError(
        kind = ConsoleErrorKind.InternalError,
        title = "Error when retrieving permission",
        message = "An error occurred while retrieving your permissions",
        cause = Some(errorCause)
      )
}
