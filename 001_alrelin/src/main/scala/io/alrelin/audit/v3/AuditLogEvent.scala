/*
 * Models one audit record of a change to a resource, plus the closed vocabularies that label it:
 * caller type, namespace, action, resource type, and their combination as an event type.
 * AuditLogEvent.createEvent reads the current instant and a random UUID from ZIO's Clock and
 * Random services. It converts the caller with LoggedCaller.fromApiCaller and turns the payloads
 * into JSON, giving an event whose crn is built lazily from cluster, parent, resource name and
 * event type. Each enum and AuditLogEventType has a doobie Put/Get pair and a circe Codec, so
 * database columns and JSON share one string form.
 */
package io.alrelin.audit.v3

import doobie.util.{Get, Put}
import io.circe.*
import io.circe.derivation.ConfiguredEnumCodec
import io.alrelin.audit.v3.syntax.*
import io.alrelin.core.domain.auth.ApiCaller
import zio.{Clock, Random}

import java.time.Instant
import java.util.UUID
import scala.util.Try

/**
 * One audit record, which circe encodes as a JSON object with one field per constructor parameter.
 * parentPath, resourceNamePath and crn read eventType rather than the resourceType field;
 * createEvent fills that field from eventType.resourceType, so the two agree there.
 */
final case class AuditLogEvent(
    id: UUID,
    timestamp: Instant,
    apiCaller: LoggedCaller,
    permitted: Boolean,
    authenticated: Boolean,
    sourceIp: Option[String],
    eventType: AuditLogEventType,
    resourceName: String,
    cluster: Option[String],
    parent: Option[String],
    resourceType: AuditLogResourceType,
    request: Json,
    priorState: Option[Json],
    resultState: Option[Json]
) derives Codec.AsObject:
  // Connectors live under their Kafka Connect cluster, so their parent gets a "kafkaconnect/" prefix in the CRN
  lazy val parentPath: Option[String] = parent.map(p =>
    if eventType.resourceType == AuditLogResourceType.Connector then s"kafkaconnect/$p"
    else p
  )
  /**
   * Joins the present segments with "/" and drops an absent cluster or parent. For ConnectorCreate
   * with cluster Some("c1"), parent Some("k1") and resourceName "s1" this gives
   * "kafkacluster/c1/kafkaconnect/k1/connector/s1". A Topic named "t1" with neither cluster nor
   * parent gives just "topic/t1".
   */
  lazy val resourceNamePath           = List(
    cluster.map(c => s"kafkacluster/$c"),
    parentPath,
    Some(s"${eventType.resourceType.toString.toLowerCase}/$resourceName")
  ).flatten.mkString("/")
  /**
   * Puts "//" and the lower-cased namespace of the event type in front of the path, so the
   * connector example above becomes "//kafka/kafkacluster/c1/kafkaconnect/k1/connector/s1".
   */
  lazy val crn                        = s"//${eventType.namespace.toString.toLowerCase}/$resourceNamePath"

object AuditLogEvent:
  /**
   * Returns a ZIO effect, so the timestamp and id are drawn each time the effect runs, not when it
   * is built. The event is always marked authenticated, and its resource type is copied from
   * eventType. T needs a ToMetadataAndSpec instance so that payloads can be turned into JSON.
   */
  def createEvent[T: ToMetadataAndSpec](
      apiCaller: ApiCaller,
      resourceName: String,
      eventType: AuditLogEventType,
      permitted: Boolean = true,
      cluster: Option[String] = None,
      parent: Option[String] = None,
      priorState: Option[T] = None,
      request: Option[T] = None
  ) =
    for
      // Reading time and randomness through ZIO services lets the effect run with controlled clock
      // and random sources.
      now <- Clock.instant
      id  <- Random.nextUUID
      caller    = LoggedCaller.fromApiCaller(apiCaller)
      sourceIp  = apiCaller.ip
      // Converts the Option itself through the syntax extension, because the request field is a
      // plain Json and needs a value even when request is None.
      json      = request.asMetadataAndSpecJson
      priorJson = priorState.map(_.asMetadataAndSpecJson)
      // The request payload is converted again and passed as resultState, so a given request
      // appears both in request and in resultState. With no request, resultState is None.
      reqJson   = request.map(_.asMetadataAndSpecJson)
    yield AuditLogEvent(
      id,
      now,
      caller,
      permitted,
      true,
      sourceIp,
      eventType,
      resourceName,
      cluster,
      parent,
      eventType.resourceType,
      json,
      priorJson,
      reqJson
    )

/**
 * Caller identity as written into the audit record.
 */
final case class LoggedCaller(callerType: CallerType, callerEmail: String, callerName: String) derives Codec.AsObject

object LoggedCaller:
  /**
   * Maps each ApiCaller variant to its CallerType. Users have no separate name here, so their
   * email fills both callerEmail and callerName; tokens log their auditLogEmail and their own
   * name.
   */
  def fromApiCaller(caller: ApiCaller): LoggedCaller =
    import ApiCaller.*
    caller match
      case user: User                           => LoggedCaller(CallerType.User, user.userEmail.toString, user.userEmail.toString)
      case admin: Token.AdminToken              => LoggedCaller(CallerType.AdminToken, admin.auditLogEmail.toString, admin.name)
      case app: Token.ApplicationInstanceToken  =>
        LoggedCaller(CallerType.ApplicationInstanceToken, app.auditLogEmail.toString, app.name)

enum CallerType:
  case User, AdminToken, ApplicationInstanceToken

object CallerType:
  /**
   * Stores the case name as text, e.g. AdminToken as "AdminToken".
   */
  given Put[CallerType] = Put[String].contramap(_.toString)
  /**
   * Parses with valueOf, which is case-sensitive. An unknown string becomes a Left, which doobie
   * reports as a decoding error instead of an exception escaping.
   */
  given Get[CallerType] =
    Get[String].temap(str => Try(CallerType.valueOf(str)).toOption.toRight(s"Unknown CallerType: $str"))

  /**
   * Circe enum codec that reads and writes each case as a JSON string.
   */
  given Codec[CallerType] = ConfiguredEnumCodec.derive[CallerType]()

enum AuditLogNamespace:
  case SelfService
  case Kafka
  case Admin
  case Iam

object AuditLogNamespace:
  /**
   * Same string round trip as CallerType: the case name is written, valueOf reads it back, and
   * unknown names become a Left.
   */
  given Put[AuditLogNamespace] = Put[String].contramap(_.toString)
  given Get[AuditLogNamespace] =
    Get[String].temap(str => Try(AuditLogNamespace.valueOf(str)).toOption.toRight(s"Unknown AuditLogNamespace: $str"))
  given Codec[AuditLogNamespace] = ConfiguredEnumCodec.derive[AuditLogNamespace]()

enum AuditLogActionType:
  case Create
  case Delete
  case Update
  case Upsert
  case Empty

object AuditLogActionType:
  /**
   * Database and JSON forms are the case name, read back with valueOf. Among the predefined event
   * types, Upsert is paired only with Application and Empty only with Topic.
   */
  given Put[AuditLogActionType] = Put[String].contramap(_.toString)
  given Get[AuditLogActionType] =
    Get[String].temap(str => Try(AuditLogActionType.valueOf(str)).toOption.toRight(s"Unknown AuditLogActionType: $str"))
  given Codec[AuditLogActionType] = ConfiguredEnumCodec.derive[AuditLogActionType]()

enum AuditLogResourceType:
  case Application
  case ApplicationInstance
  case ApplicationInstancePermission
  case ApplicationPolicy
  case ApplicationGroup
  case Topic
  case Subject
  case KafkaCluster
  case KafkaConnect
  case KsqlDB
  case Connector
  case User
  case Group

  /**
   * Puts each of the thirteen cases under one namespace. Connector belongs to Kafka, while the
   * KafkaConnect cluster itself is Admin. Every predefined AuditLogEventType uses the namespace
   * returned here for its resource type.
   */
  def namespace: AuditLogNamespace = this match
    case Application | ApplicationInstance | ApplicationInstancePermission | ApplicationPolicy | ApplicationGroup =>
      AuditLogNamespace.SelfService
    case Topic | Subject | Connector                           => AuditLogNamespace.Kafka
    case KafkaCluster | KafkaConnect | KsqlDB                  => AuditLogNamespace.Admin
    case User | Group                                          => AuditLogNamespace.Iam

object AuditLogResourceType:
  /**
   * Stored and parsed by case name, like the other enums.
   */
  given Put[AuditLogResourceType] = Put[String].contramap(_.toString)
  given Get[AuditLogResourceType] =
    Get[String].temap(str => Try(AuditLogResourceType.valueOf(str)).toOption.toRight(s"Unknown AuditLogResourceType: $str"))
  given Codec[AuditLogResourceType] = ConfiguredEnumCodec.derive[AuditLogResourceType]()

// Resolves the audit log resource type for a payload type T
trait AuditLogResourceResolver[T]:
  def resolve: AuditLogResourceType
object AuditLogResourceResolver:
  /**
   * Builds a resolver that returns the given type on every call, so each payload type needs only
   * one line to declare its resolver.
   */
  def instance[T](`type`: AuditLogResourceType) = new AuditLogResourceResolver[T]:
    def resolve: AuditLogResourceType = `type`

/**
 * Triple naming one kind of audited change. namespace is stored on its own and is not checked
 * against resourceType.namespace.
 */
final case class AuditLogEventType(
    namespace: AuditLogNamespace,
    resourceType: AuditLogResourceType,
    actionType: AuditLogActionType
):
  /**
   * Dotted case names, e.g. "Kafka.Topic.Create". Distinct triples give distinct keys, which
   * valuesMap relies on.
   */
  lazy val key: String = s"$namespace.$resourceType.$actionType"

object AuditLogEventType:
  val ApplicationCreate                   = apply(
    AuditLogNamespace.SelfService,
    AuditLogResourceType.Application,
    AuditLogActionType.Create
  )
  val ApplicationUpdate                   =
    apply(AuditLogNamespace.SelfService, AuditLogResourceType.Application, AuditLogActionType.Update)
  val ApplicationUpsert                   =
    apply(AuditLogNamespace.SelfService, AuditLogResourceType.Application, AuditLogActionType.Upsert)
  val ApplicationDelete                   =
    apply(AuditLogNamespace.SelfService, AuditLogResourceType.Application, AuditLogActionType.Delete)
  val ApplicationInstanceCreate           = apply(
    AuditLogNamespace.SelfService,
    AuditLogResourceType.ApplicationInstance,
    AuditLogActionType.Create
  )
  val ApplicationInstanceUpdate           = apply(
    AuditLogNamespace.SelfService,
    AuditLogResourceType.ApplicationInstance,
    AuditLogActionType.Update
  )
  val ApplicationInstanceDelete           = apply(
    AuditLogNamespace.SelfService,
    AuditLogResourceType.ApplicationInstance,
    AuditLogActionType.Delete
  )
  val ApplicationInstancePermissionCreate = apply(
    AuditLogNamespace.SelfService,
    AuditLogResourceType.ApplicationInstancePermission,
    AuditLogActionType.Create
  )
  val ApplicationInstancePermissionDelete = apply(
    AuditLogNamespace.SelfService,
    AuditLogResourceType.ApplicationInstancePermission,
    AuditLogActionType.Delete
  )
  val ApplicationPolicyCreate             =
    apply(
      AuditLogNamespace.SelfService,
      AuditLogResourceType.ApplicationPolicy,
      AuditLogActionType.Create
    )
  val ApplicationPolicyUpdate             =
    apply(
      AuditLogNamespace.SelfService,
      AuditLogResourceType.ApplicationPolicy,
      AuditLogActionType.Update
    )
  val ApplicationPolicyDelete             =
    apply(
      AuditLogNamespace.SelfService,
      AuditLogResourceType.ApplicationPolicy,
      AuditLogActionType.Delete
    )
  val ApplicationGroupCreate              =
    apply(
      AuditLogNamespace.SelfService,
      AuditLogResourceType.ApplicationGroup,
      AuditLogActionType.Create
    )
  val ApplicationGroupUpdate              =
    apply(
      AuditLogNamespace.SelfService,
      AuditLogResourceType.ApplicationGroup,
      AuditLogActionType.Update
    )
  val ApplicationGroupDelete              =
    apply(
      AuditLogNamespace.SelfService,
      AuditLogResourceType.ApplicationGroup,
      AuditLogActionType.Delete
    )
  val TopicCreate: AuditLogEventType      = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Topic, AuditLogActionType.Create)
  val TopicUpdate: AuditLogEventType      = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Topic, AuditLogActionType.Update)
  val TopicDelete: AuditLogEventType      = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Topic, AuditLogActionType.Delete)
  val TopicEmpty: AuditLogEventType       = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Topic, AuditLogActionType.Empty)
  val SubjectCreate: AuditLogEventType    = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Subject, AuditLogActionType.Create)
  val SubjectUpdate: AuditLogEventType    = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Subject, AuditLogActionType.Update)
  val SubjectDelete: AuditLogEventType    = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Subject, AuditLogActionType.Delete)
  val KafkaClusterCreate                  =
    apply(AuditLogNamespace.Admin, AuditLogResourceType.KafkaCluster, AuditLogActionType.Create)
  val KafkaClusterUpdate                  =
    apply(AuditLogNamespace.Admin, AuditLogResourceType.KafkaCluster, AuditLogActionType.Update)
  val KafkaClusterDelete                  =
    apply(AuditLogNamespace.Admin, AuditLogResourceType.KafkaCluster, AuditLogActionType.Delete)
  val KsqlDBCreate                        = apply(AuditLogNamespace.Admin, AuditLogResourceType.KsqlDB, AuditLogActionType.Create)
  val KsqlDBUpdate                        = apply(AuditLogNamespace.Admin, AuditLogResourceType.KsqlDB, AuditLogActionType.Update)
  val KsqlDBDelete                        = apply(AuditLogNamespace.Admin, AuditLogResourceType.KsqlDB, AuditLogActionType.Delete)
  val ConnectorCreate: AuditLogEventType  = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Connector, AuditLogActionType.Create)
  val ConnectorUpdate: AuditLogEventType  = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Connector, AuditLogActionType.Update)
  val ConnectorDelete: AuditLogEventType  = apply(AuditLogNamespace.Kafka, AuditLogResourceType.Connector, AuditLogActionType.Delete)
  val KafkaConnectCreate                  =
    apply(AuditLogNamespace.Admin, AuditLogResourceType.KafkaConnect, AuditLogActionType.Create)
  val KafkaConnectUpdate                  =
    apply(AuditLogNamespace.Admin, AuditLogResourceType.KafkaConnect, AuditLogActionType.Update)
  val KafkaConnectDelete                  =
    apply(AuditLogNamespace.Admin, AuditLogResourceType.KafkaConnect, AuditLogActionType.Delete)
  val UserCreate: AuditLogEventType       = apply(AuditLogNamespace.Iam, AuditLogResourceType.User, AuditLogActionType.Create)
  val UserUpdate: AuditLogEventType       = apply(AuditLogNamespace.Iam, AuditLogResourceType.User, AuditLogActionType.Update)
  val UserDelete: AuditLogEventType       = apply(AuditLogNamespace.Iam, AuditLogResourceType.User, AuditLogActionType.Delete)
  val GroupCreate: AuditLogEventType      = apply(AuditLogNamespace.Iam, AuditLogResourceType.Group, AuditLogActionType.Create)
  val GroupUpdate: AuditLogEventType      = apply(AuditLogNamespace.Iam, AuditLogResourceType.Group, AuditLogActionType.Update)
  val GroupDelete: AuditLogEventType      = apply(AuditLogNamespace.Iam, AuditLogResourceType.Group, AuditLogActionType.Delete)

  /**
   * Every predefined event type. A triple built elsewhere and missing from this set can be
   * written, but the Get and Codec below cannot read it back.
   */
  val values = Set(
    ApplicationCreate,
    ApplicationUpdate,
    ApplicationUpsert,
    ApplicationDelete,
    ApplicationInstanceCreate,
    ApplicationInstanceUpdate,
    ApplicationInstanceDelete,
    ApplicationInstancePermissionCreate,
    ApplicationInstancePermissionDelete,
    ApplicationPolicyCreate,
    ApplicationPolicyUpdate,
    ApplicationPolicyDelete,
    ApplicationGroupCreate,
    ApplicationGroupUpdate,
    ApplicationGroupDelete,
    TopicCreate,
    TopicUpdate,
    TopicDelete,
    TopicEmpty,
    SubjectCreate,
    SubjectUpdate,
    SubjectDelete,
    KafkaClusterCreate,
    KafkaClusterUpdate,
    KafkaClusterDelete,
    KsqlDBCreate,
    KsqlDBUpdate,
    KsqlDBDelete,
    ConnectorCreate,
    ConnectorUpdate,
    ConnectorDelete,
    KafkaConnectCreate,
    KafkaConnectUpdate,
    KafkaConnectDelete,
    UserCreate,
    UserUpdate,
    UserDelete,
    GroupCreate,
    GroupUpdate,
    GroupDelete
  )

  /**
   * Lookup from key to event type, used by both the database and the JSON decoder.
   */
  lazy val valuesMap: Map[String, AuditLogEventType] = values.map(e => e.key -> e).toMap

  /**
   * The database column holds the key, e.g. "SelfService.Application.Upsert".
   */
  given Put[AuditLogEventType] = Put[String].contramap(_.key)
  given Get[AuditLogEventType] =
    Get[String].temap(str => valuesMap.get(str).toRight(s"Unknown AuditLogEventType: $str"))

  /**
   * The JSON form is the same key string. Decoding a key not in valuesMap fails with the same
   * message as the database Get.
   */
  given Codec[AuditLogEventType] = Codec.from(
    Decoder[String].emap(str => valuesMap.get(str).toRight(s"Unknown AuditLogEventType: $str")),
    Encoder[String].contramap(_.key)
  )
