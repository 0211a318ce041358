package io.alrelin.core.service.platform

import io.circe.{Decoder, Encoder}
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.{ClusterId, ClusterIdAndConnectId}

import java.util.UUID

sealed trait Resource {
  final def toCRN: String =
    CRN.toCRN(this)
}

object Resource {

  /** Can be used to access basic resources in the platform, but also can refine a resources into another
    */
  sealed trait SealedResource extends Resource {

    /** Attempt to refine this resources into a [[SealedClusterResource]] CRN if possible.
      */
    def refineClusterResource: Option[SealedClusterResource] = this match {
      case value: Topic         => Some(value)
      case value: ConsumerGroup => Some(value)
      case value: Subject       => Some(value)
      case value: KafkaConnect  => Some(value)
      case value: KsqlDB        => Some(value)
      case _                    => None
    }
  }

  /** Resources that are managed in a "cluster" (Kafka Cluster, SR, Ksql, ..).
    */
  sealed trait SealedClusterResource extends SealedResource {
    def clusterId: Option[String]
  }

  /** Can be used to assign a role to a user
    */
  sealed trait MemberResource extends Resource

  /** Rbac (like /roles & /groups)
    */
  case object Platform extends SealedResource
  case object Rbac extends Resource

  /** IDP
    */
  sealed abstract case class User(email: Email) extends MemberResource
  /**
   * User is a sealed abstract case class, so no apply or copy is generated. That makes make the
   * only way to build one, and every User therefore holds a lower-cased email.
   */
  object User {
    // emails are stored lower-cased
    def make(email: Email): User = new User(Email.wrap(Email.unwrap(email).toLowerCase())) {}
  }

  final case class Group(name: String) extends MemberResource
  object Group {
    /**
     * Case-class equality is by name, so Group("Admin") built anywhere equals Admin.
     */
    val AllUsers: Group = Group("AllUsers")
    val Admin: Group    = Group("Admin")
  }

  final case class PublicToken(id: String) extends MemberResource

  /** Kafka Cluster
    */
  final case class Topic(nameOrPattern: String, clusterId: Option[String]) extends SealedClusterResource
  final case class KsqlDB(name: String, clusterId: Option[String])         extends SealedClusterResource
  final case class Cluster(clusterId: String) extends SealedResource // allows to restrict access to a whole cluster
  final case class ConsumerGroup(nameOrPattern: String, clusterId: Option[String]) extends SealedClusterResource

  /** Schema Registry
    */
  final case class Subject(nameOrPattern: String, clusterId: Option[String]) extends SealedClusterResource

  /** Kafka Connect
    */
  sealed trait KafkaConnectNamespace
  object KafkaConnectNamespace {
    final case class ClusterIdAndConnectId(clusterId: String, connectId: UUID) extends KafkaConnectNamespace
    final case class ClusterId(id: String)                                     extends KafkaConnectNamespace
    case object Root                                                           extends KafkaConnectNamespace
  }

  final case class KafkaConnect(namespace: KafkaConnectNamespace, connectorNameOrPattern: String)
      extends SealedClusterResource {
    /**
     * The connect UUID is ignored, and a Root namespace has no cluster, so it yields None.
     */
    override def clusterId: Option[String] = namespace match {
      case ClusterIdAndConnectId(clusterId, _) => Some(clusterId)
      case ClusterId(id)                       => Some(id)
      case KafkaConnectNamespace.Root          => None
    }
  }

  /** Shortcut to have an "environment" resource to apply permissions on (all clusters)
    */
  final case class Env(name: String) extends SealedResource
  object Env {
    val AllClusters: Env = Env("AllClusters")
  }

  /** Governance resources
    */
  final case class GovernanceApplication(slug: String)                                                     extends Resource
  final case class GovernanceApplicationInstance(applicationInstanceName: String, applicationName: String) extends Resource
  final case class GovernanceApplicationGroup(name: String, applicationInstanceName: String)               extends Resource

  implicit val resourceDecoder: Decoder[Resource] =
    // JSON holds a resource as a single CRN string; a string CRN.parse rejects becomes a decoding
    // failure that quotes the input.
    Decoder[String].emap(r => CRN.parse(r).toRight(s"Can't decode CRN \"$r\""))

  implicit val resourceEncoder: Encoder[Resource] =
    // Encoding goes through toCRN, so decoding only round-trips for what CRN.parse accepts back.
    Encoder[String].contramap[Resource](_.toCRN)
}
