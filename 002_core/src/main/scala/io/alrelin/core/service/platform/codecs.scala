/*
 * Converts platform access resources to and from ResourceId values, each made of an id, a
 * definition ref and a namespace. Each resource type gets an implicit ResourceCodec built in one
 * of three ways. defaultCodec places it at the root namespace, clusterResourceCodec places it at
 * root or under clusters/<id>, and a hand-written codec handles deeper or mandatory parent
 * namespaces. Decoding first compares the ref with the codec's definition name and then reads the
 * namespace, and a failure at either step gives None. The SealedResource encoder and decoder cover
 * a fixed subset of resource types by delegating to the per-type codecs below.
 */
package io.alrelin.core.service.platform

import io.alrelin.common.utils.Matcher.UUIDString
import io.alrelin.core.domain.values.Email
import io.alrelin.core.domain.values.Email.Ops
import io.alrelin.core.service.platform.PlatformSchema.{ClusterDefinition, ConsumerGroupDefinition, EnvironmentDefinition, GroupDefinition, KafkaConnectDefinition, KsqlDBDefinition, PlatformDefinition, PublicTokenDefinition, SubjectDefinition, TopicDefinition, UserDefinition}
import io.alrelin.core.service.platform.Resource._
import io.alrelin.core.v3.domain.{Namespace, ResourceId}
import io.alrelin.core.v3.request.{ResourceCodec, ResourceDecoder, ResourceEncoder}
import io.alrelin.core.v3.schema.DefinitionName

object codecs {

  /**
   * Each case delegates to the implicit codec of the concrete type further down. Platform is a
   * singleton object, so it is matched by value rather than by type.
   */
  implicit val sealedResourceEncoder: ResourceEncoder[Resource.SealedResource] =
    new ResourceEncoder[Resource.SealedResource] {
      override def encodeResource(value: Resource.SealedResource): ResourceId =
        value match {
          case e: Resource.Cluster        => ResourceEncoder.encode(e)
          case e: Resource.Topic          => ResourceEncoder.encode(e)
          case e: Resource.Subject        => ResourceEncoder.encode(e)
          case e: Resource.ConsumerGroup  => ResourceEncoder.encode(e)
          case e: Resource.KafkaConnect   => ResourceEncoder.encode(e)
          case e: Resource.Env            => ResourceEncoder.encode(e)
          case e: Resource.KsqlDB         => ResourceEncoder.encode(e)
          case Resource.Platform           => ResourceEncoder.encode(Resource.Platform)
        }
    }

  /**
   * Each per-type decoder is tried in turn and the first Some wins. The decoders reject a ref that
   * is not their own, so the order matters only if two definitions share a name. A user, group,
   * public token or governance ResourceId is not tried here and decodes to None.
   */
  implicit val sealedResourceDecoder: ResourceDecoder[Resource.SealedResource] =
    new ResourceDecoder[Resource.SealedResource] {
      override def decodeResource(resourceId: ResourceId): Option[Resource.SealedResource] = {
        ResourceDecoder.decode[Resource.Cluster](resourceId)
          .orElse(ResourceDecoder.decode[Resource.Topic](resourceId))
          .orElse(ResourceDecoder.decode[Resource.Subject](resourceId))
          .orElse(ResourceDecoder.decode[Resource.ConsumerGroup](resourceId))
          .orElse(ResourceDecoder.decode[Resource.KafkaConnect](resourceId))
          .orElse(ResourceDecoder.decode[Resource.Env](resourceId))
          .orElse(ResourceDecoder.decode[Resource.Platform.type](resourceId))
          .orElse(ResourceDecoder.decode[Resource.KsqlDB](resourceId))
      }
    }


  /**
   * Carries the cluster segment of a namespace between the codec builders and the per-type from
   * and to functions, without exposing the wrapper outside this package.
   */
  private[platform] final case class ClusterId(value: String) extends AnyVal

  /**
   * Builds a codec for resources that live only at root. For example, Group("admins") encodes to
   * id "admins", ref GroupDefinition and namespace Root, and decodes back the same way.
   */
  def defaultCodec[T](definitionName: DefinitionName)(from: ResourceId => T, to: T => String): ResourceCodec[T] = new ResourceCodec[T] {
    override def definition: DefinitionName = definitionName
    // Only the ref is checked and the namespace is ignored, so a matching ResourceId under any
    // namespace still decodes.
    override def decodeResource(resourceId: ResourceId): Option[T] = Option.when(resourceId.ref == definitionName)(
      from(resourceId)
    )

    override def encodeResource(value: T): ResourceId = ResourceId(
      id = to(value),
      ref = definitionName,
      namespace = Namespace.Root
    )
  }

  /**
   * Encode/decode a resource at root level or cluster level
   */
  def clusterResourceCodec[T](definitionName: DefinitionName)(from: (String, Option[ClusterId]) => Option[T], to: T => (String, Option[ClusterId])): ResourceCodec[T] = new ResourceCodec[T] {

    // Only a namespace of exactly two segments that starts with "clusters" yields a cluster. Root
    // and every other shape give None, which decodeResource then treats as a root-level resource.
    private def getClusterId(namespace: Namespace): Option[ClusterId] = namespace.toList match {
      case "clusters" :: clusterId :: Nil => Some(ClusterId(clusterId))
      case _ => None
    }

    // Inverse of getClusterId, so a value that is encoded and then decoded keeps its cluster.
    private def toNamespace(clusterId: Option[ClusterId]): Namespace = clusterId match {
      case None => Namespace.Root
      case Some(value) => Namespace.fromList(List("clusters", value.value))
    }

    override def definition: DefinitionName = definitionName
    // Option.when gives None on a ref mismatch, and flatten then passes on whatever Option the
    // from function returns.
    override def decodeResource(resourceId: ResourceId): Option[T] = Option.when(resourceId.ref == definitionName)(
      from(resourceId.id, getClusterId(resourceId.namespace))
    ).flatten

    override def encodeResource(value: T): ResourceId = {
      // For example, Topic("orders", Some("c1")) yields the id "orders" and the namespace
      // clusters/c1, while a clusterId of None yields Root.
      val (id, clusterId) = to(value)
      ResourceId(
        id = id,
        ref = definitionName,
        namespace = toNamespace(clusterId)
      )
    }
  }

  implicit val resourcePlatformCodec: ResourceCodec[Resource.Platform.type] =
    defaultCodec[Resource.Platform.type](PlatformDefinition)(_ => Resource.Platform, _ => "platform")

  implicit val resourceUserCodec: ResourceCodec[Resource.User] =
    // The id is wrapped as an Email without going through any check shown here. Encoding writes
    // the email's show form back as the id.
    defaultCodec[Resource.User](UserDefinition)(resourceId => Resource.User.make(Email.wrap(resourceId.id)), _.email.show)

  implicit val resourceGroupCodec: ResourceCodec[Resource.Group] =
    defaultCodec[Resource.Group](GroupDefinition)(resourceId => Resource.Group(resourceId.id), _.name)

  implicit val resourcePublicTokenCodec: ResourceCodec[Resource.PublicToken] =
    defaultCodec[Resource.PublicToken](PublicTokenDefinition)(resourceId => Resource.PublicToken(resourceId.id), _.id)

  implicit val resourceTopicCodec: ResourceCodec[Resource.Topic] =
    // The from function always returns Some, so once the ref matches, decoding a topic cannot
    // fail.
    clusterResourceCodec[Resource.Topic](TopicDefinition)(
     (name, clusterId) => Some(Resource.Topic(name, clusterId.map(_.value))),
      topic => (topic.nameOrPattern, topic.clusterId.map(ClusterId(_)))
    )

  implicit val resourceClusterCodec: ResourceCodec[Resource.Cluster] =
    defaultCodec[Resource.Cluster](ClusterDefinition)(resourceId => Resource.Cluster(resourceId.id), _.clusterId)

  implicit val resourceConsumerGroupCodec: ResourceCodec[Resource.ConsumerGroup] =
    clusterResourceCodec[Resource.ConsumerGroup](ConsumerGroupDefinition)(
      (name, clusterId) => Some(Resource.ConsumerGroup(name, clusterId.map(_.value))),
      cg => (cg.nameOrPattern, cg.clusterId.map(ClusterId(_)))
    )
  implicit val resourceSubjectCodec: ResourceCodec[Resource.Subject] =
    clusterResourceCodec[Resource.Subject](SubjectDefinition)(
      (name, clusterId) => Some(Resource.Subject(name, clusterId.map(_.value))),
      s => (s.nameOrPattern, s.clusterId.map(ClusterId(_)))
    )

  implicit val resourceKsqlCodec: ResourceCodec[Resource.KsqlDB] =
    // Unlike the topic, subject and consumer group codecs, this one encodes the name field rather
    // than nameOrPattern.
    clusterResourceCodec[Resource.KsqlDB](KsqlDBDefinition)(
      (name, clusterId) => Some(Resource.KsqlDB(name, clusterId.map(_.value))),
      s => (s.name, s.clusterId.map(ClusterId(_)))
    )

  implicit val resourceKafkaConnectCodec: ResourceCodec[Resource.KafkaConnect] =
    new ResourceCodec[Resource.KafkaConnect] {
      override def definition: DefinitionName = KafkaConnectDefinition

      // The three namespace variants map to Root, clusters/<id>, or
      // clusters/<id>/connect/<connectId>. For example, ClusterIdAndConnectId("c1", u) becomes
      // clusters/c1/connect/ followed by u's string form.
      override def encodeResource(value: Resource.KafkaConnect): ResourceId = ResourceId(
        id = value.connectorNameOrPattern,
        ref = KafkaConnectDefinition,
        namespace = value.namespace match {
          case KafkaConnectNamespace.ClusterId(clusterId) => Namespace.fromList(List("clusters", clusterId))
          case KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, connectId) => Namespace.fromList(List("clusters", clusterId, "connect", connectId.toString))
          case KafkaConnectNamespace.Root => Namespace.Root
        }
      )

      override def decodeResource(resourceId: ResourceId): Option[Resource.KafkaConnect] = Option.when(resourceId.ref == KafkaConnectDefinition) {
        resourceId.namespace.toList match {
          // The fourth segment must satisfy the UUIDString extractor. If it does not, no other
          // case matches this four-segment list.
          case "clusters" :: clusterId :: "connect" :: UUIDString(connectUuid) :: Nil =>
            Some(Resource.KafkaConnect(KafkaConnectNamespace.ClusterIdAndConnectId(clusterId, connectUuid), resourceId.id))
          case "clusters" :: clusterId :: Nil =>
            Some(Resource.KafkaConnect(KafkaConnectNamespace.ClusterId(clusterId), resourceId.id))
          case Nil =>
            Some(Resource.KafkaConnect(KafkaConnectNamespace.Root, resourceId.id))
          // Any other shape gives None, for example clusters/c1/connect/x where x is not a UUID.
          // Here an unknown namespace is rejected, whereas clusterResourceCodec treats it as root.
          case _ => None
        }
      }.flatten
    }

  implicit val resourceEnvCodec: ResourceCodec[Resource.Env] =
    defaultCodec[Resource.Env](EnvironmentDefinition)(resourceId =>
      Resource.Env(resourceId.id),
      _.name
    )

  // Governance Codecs //
  implicit val resourceGovernanceApplicationCodec: ResourceCodec[Resource.GovernanceApplication] =
    // A governance application sits at root, with its slug as the id.
    defaultCodec[Resource.GovernanceApplication](PlatformSchema.Governance.GovernanceApplicationDefinitionName)(resourceId =>
      Resource.GovernanceApplication(resourceId.id),
      _.slug
    )

  implicit val resourceGovernanceApplicationInstanceCodec: ResourceCodec[Resource.GovernanceApplicationInstance] =
    new ResourceCodec[Resource.GovernanceApplicationInstance] {
      override def definition: DefinitionName = PlatformSchema.Governance.GovernanceApplicationInstanceDefinitionName

      // The namespace must be exactly applications/<slug>. A Root or any other namespace decodes
      // to None, so an instance cannot exist without its parent application.
      override def decodeResource(resourceId: ResourceId): Option[Resource.GovernanceApplicationInstance] = Option.when(resourceId.ref == definition) {
        getApplicationSlug(resourceId.namespace).map(application =>
          Resource.GovernanceApplicationInstance(resourceId.id, application)
        )
      }.flatten

      override def encodeResource(govAppInstance: Resource.GovernanceApplicationInstance): ResourceId =
        // For example, instance "prod" of application "billing" encodes to the id "prod" and the
        // namespace applications/billing.
        ResourceId(govAppInstance.applicationInstanceName, definition, toNamespace(govAppInstance.applicationName))

      // Reads back the parent slug that toNamespace writes, which lets an encoded instance decode
      // to an equal value.
      private def getApplicationSlug(namespace: Namespace): Option[String] = namespace.toList match {
        case "applications" :: application :: Nil => Some(application)
        case _ => None
      }
      private def toNamespace(application: String): Namespace = Namespace.fromList(List("applications", application))
    }

  implicit val resourceGovernanceApplicationGroupCodec: ResourceCodec[Resource.GovernanceApplicationGroup] =
    new ResourceCodec[Resource.GovernanceApplicationGroup] {
      override def definition: DefinitionName = PlatformSchema.Governance.GovernanceApplicationGroupDefinitionName

      // Same pattern as the instance codec, one level down. The namespace must be exactly
      // application-instances/<name>, and anything else gives None.
      override def decodeResource(resourceId: ResourceId): Option[Resource.GovernanceApplicationGroup] = Option.when(resourceId.ref == definition){
        getApplicationInstanceName(resourceId.namespace).map(applicationInstanceName =>
          Resource.GovernanceApplicationGroup(resourceId.id, applicationInstanceName)
        )
      }.flatten

      override def encodeResource(group: Resource.GovernanceApplicationGroup): ResourceId =
        ResourceId(group.name, definition, toNamespace(group.applicationInstanceName))

      private def getApplicationInstanceName(namespace: Namespace): Option[String] = namespace.toList match {
        case "application-instances" :: applicationInstanceName :: Nil => Some(applicationInstanceName)
        case _ => None
      }
      // Mirrors getApplicationInstanceName, so the parent segment written on encode is the one
      // expected on decode.
      private def toNamespace(applicationInstanceName: String): Namespace = Namespace.fromList(List("application-instances", applicationInstanceName))
    }
}
