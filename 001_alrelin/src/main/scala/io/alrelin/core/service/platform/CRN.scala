package io.alrelin.core.service.platform

import io.alrelin.common.utils.Matcher.UUIDString
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace
import io.alrelin.core.service.platform.Resource._

import scala.util.matching.Regex

/**
 * Converts between CRN strings and Resource values. parse reads a string into an Option[Resource],
 * and toCRN writes a Resource back as a string. In cluster-scoped Kafka forms, a cluster segment
 * of "*" stands for a missing cluster id.
 */
object CRN {

  /**
   * Each single-segment capture uses [^/]+, so it is non-empty and has no slash. Anchors at both
   * ends reject any trailing path.
   */
  private val UserCRN: Regex                         = "^platform:/user/([^/]+)$".r
  private val GroupCRN: Regex                        = "^platform:/group/([^/]+)$".r
  private val EnvCRN: Regex                          = "^platform:/env/([^/]+)$".r
  private val PlatformCRN: Regex                     = "^platform:/$".r
  private val RbacCRN: Regex                         = "^platform:/rbac$".r
  private val GovernanceApplicationCRN: Regex        = "^platform:/governance/application/([^/]+)$".r
  /**
   * Cannot overlap with GovernanceApplicationCRN, because that pattern's slug excludes "/" and is
   * anchored by $. The order of the two cases in parse therefore does not matter.
   */
  private val GovernanceApplicationInstanceCRN: Regex = "^platform:/governance/application/([^/]+)/env/([^/]+)$".r
  /**
   * The (?s) flag lets "." match newlines. Only the ConsumerGroupCRN and SubjectCRN patterns
   * contain ".", so only they are affected.
   */
  private val ClusterCRN: Regex                      = "(?s)^kafka:/cluster/([^/]+)$".r
  private val TopicCRN: Regex                        = "(?s)^kafka:/cluster/([^/]+)/topic/([^/]+)$".r
  /**
   * The group name uses (.*), so it may be empty or contain slashes: "kafka:/cluster/c1/group/a/b"
   * yields group "a/b". SubjectCRN uses (.+), so it needs at least one character.
   */
  private val ConsumerGroupCRN: Regex                = "(?s)^kafka:/cluster/([^/]+)/group/(.*)$".r
  private val SubjectCRN: Regex                      = "(?s)^kafka:/cluster/([^/]+)/subject/(.+)$".r
  /**
   * Captures three segments in order: the cluster, the connect id, and the connector name or
   * pattern.
   */
  private val KafkaConnectCRN: Regex                 = "(?s)^kafka:/cluster/([^/]+)/connect/([^/]+)/([^/]+)$".r
  private val KsqlCRN: Regex                         = "(?s)^kafka:/cluster/([^/]+)/ksqldb/([^/]+)$".r

  def parse(s: String): Option[Resource] =
    s match {
      case UserCRN(mail)                                     => Some(Resource.User.make(Email(mail)))
      case GroupCRN(groupSlug)                               => Some(Resource.Group(groupSlug))
      case EnvCRN(envSlug)                                   => Some(Resource.Env(envSlug))
      case PlatformCRN()                                     => Some(Platform)
      case RbacCRN()                                         => Some(Rbac)
      case GovernanceApplicationCRN(slug)                    => Some(Resource.GovernanceApplication(slug))
      case GovernanceApplicationInstanceCRN(application, applicationInstance) =>
        // The captures are passed in swapped order: instance first, then application. toCRN
        // destructures this constructor the same way.
        Some(Resource.GovernanceApplicationInstance(applicationInstance, application))
      case TopicCRN(s1, s2)                       =>
          s1 match {
            // s"*" matches only the literal one-character string "*". Any other cluster segment
            // becomes Some(clusterId).
            case s"*" => Some(Resource.Topic(s2, None))
            case _  => Some(Resource.Topic(s2, Some(s1)))
          }
      case ClusterCRN(s1)                                    =>
          s1 match {
            case s"*" => Some(Resource.Env.AllClusters)
            case _  => Some(Resource.Cluster(s1))
          }
      case ConsumerGroupCRN(s1, s2)               =>
          s1 match {
            case s"*" => Some(Resource.ConsumerGroup(s2, None))
            case _  => Some(Resource.ConsumerGroup(s2, Some(s1)))
          }
      case SubjectCRN(s1, s2)                     =>
          s1 match {
            case s"*" => Some(Resource.Subject(s2, None))
            case _ => Some(Resource.Subject(s2, Some(s1)))
          }
      case KsqlCRN(s1, s2)                        =>
          s1 match {
            case s"*" => Some(Resource.KsqlDB(s2, None))
            case _ => Some(Resource.KsqlDB(s2, Some(s1)))
          }
      case KafkaConnectCRN(s1, s2, s3)            =>
        (s1, s2) match {
          // Both wildcards give Root. A concrete cluster with a wildcard connect id gives
          // ClusterId.
          case (s"*", s"*")     => Some(Resource.KafkaConnect(KafkaConnectNamespace.Root, s3))
          case (s1, s"*")       => Some(Resource.KafkaConnect(KafkaConnectNamespace.ClusterId(s1), s3))
          case (s1, UUIDString(connectId)) =>
            Some(Resource.KafkaConnect(KafkaConnectNamespace.ClusterIdAndConnectId(s1, connectId), s3))
          // A connect id that is neither "*" nor accepted by UUIDString makes the whole parse
          // return None.
          case _                => None
        }
      case _                                                 => None
    }

  /**
   * Writes strings that parse reads back for most variants. The PublicToken and
   * GovernanceApplicationGroup forms have no pattern in parse, so parsing their output returns
   * None.
   */
  def toCRN(resource: Resource): String =
    resource match {
      case Resource.User(mail)                                                             => s"platform:/user/$mail"
      case Resource.Group(slug)                                                            => s"platform:/group/$slug"
      case Resource.PublicToken(id)                                                        => s"platform:/token/$id"
      case Resource.Env.AllClusters                                                        => s"kafka:/cluster/*"
      case Resource.Env(slug)                                                              => s"platform:/env/$slug"
      case Resource.Platform                                                               => "platform:/"
      case Resource.Rbac                                                                   => "platform:/rbac"
      case Resource.GovernanceApplication(slug)                                            => s"platform:/governance/application/$slug"
      case Resource.GovernanceApplicationInstance(applicationInstance, application)        =>
        s"platform:/governance/application/$application/env/$applicationInstance"
      // The second field of GovernanceApplicationGroup is dropped. Only the group appears in the
      // string.
      case Resource.GovernanceApplicationGroup(group, _)                                   => s"platform:/governance/group/$group"
      case Resource.Cluster(clusterId)                                                     => s"kafka:/cluster/$clusterId"
      // A None cluster is written as "*", which parse turns back into None.
      case Resource.Topic(name, None)                                                      => s"kafka:/cluster/*/topic/$name"
      case Resource.Topic(name, Some(clusterId))                                           => s"kafka:/cluster/$clusterId/topic/$name"
      case Resource.ConsumerGroup(cgroup, None)                                            => s"kafka:/cluster/*/group/$cgroup"
      case Resource.ConsumerGroup(cgroup, Some(clusterId))                                 => s"kafka:/cluster/$clusterId/group/$cgroup"
      case Resource.Subject(subject, None)                                                 => s"kafka:/cluster/*/subject/$subject"
      case Resource.Subject(subject, Some(clusterId))                                      => s"kafka:/cluster/$clusterId/subject/$subject"
      case Resource.KsqlDB(server, None)                                                   => s"kafka:/cluster/*/ksqldb/$server"
      case Resource.KsqlDB(server, Some(clusterId))                                        => s"kafka:/cluster/$clusterId/ksqldb/$server"
      case Resource.KafkaConnect(connect, connectorNameOrPattern)                        =>
        connect match {
          // connectorNameOrPattern is inserted verbatim. If it contains "/", parse will not match
          // the result, because KafkaConnectCRN's last segment excludes slashes.
          case KafkaConnectNamespace.Root                                         => s"kafka:/cluster/*/connect/*/$connectorNameOrPattern"
          case KafkaConnectNamespace.ClusterId(clusterId)                         =>
            s"kafka:/cluster/$clusterId/connect/*/$connectorNameOrPattern"
          case KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, connectId) =>
            s"kafka:/cluster/$clusterId/connect/$connectId/$connectorNameOrPattern"
        }
    }

}
