/*
 * Declares the platform's fixed catalogue of roles as Role values. Each role maps a schema
 * definition to the permission relation names it grants, either by mapping relationName over
 * hand-picked permissions or by taking relationsNames of a whole permission set. Three composite
 * roles are built with Role.merge from fine-grained roles declared before them, so the order of
 * the vals matters when the object is initialised. oldToNewRole links the deprecated Viewer and
 * Editor roles to their fine-grained replacements. Two pure functions use it to expand old ids
 * into new ones and to fold complete sets of new ids back into old ones, and AllRoles gathers
 * every role value declared here.
 */
package io.alrelin.core.v3.repository

import io.alrelin.core.domain.permissions.{RoleDescription, RoleId, RoleName}
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.service.platform.{
  ClusterPermissionSet,
  ConsumerGroupsPermissionSet,
  GovernanceEnvPermissionSet,
  KafkaConnectPermissionSet,
  KsqlDBPermissionSet,
  PlatformPermission,
  PlatformSchema,
  SubjectPermissionSet,
  TopicPermissionSet,
  dsl
}
import io.alrelin.core.service.platform.PlatformSchema.*
import io.alrelin.core.service.platform.dsl.*
import io.alrelin.core.v3.Role

/** Defines the built-in roles that come with the platform.
  */
object BuiltinRole:

  /**
   * Grants, on the platform definition, whatever dsl.relationsNames yields for the whole
   * PlatformPermission set rather than a hand-written list. Its id comes from the predefined
   * RoleId.Admin constant instead of a string literal, and it is flagged for internal usage.
   */
  val Admin = Role(
    id = RoleId.Admin,
    name = RoleName("Admin"),
    description = RoleDescription("Full access to resources"),
    permissionsDeclaration = Map(PlatformSchema.PlatformDefinition -> dsl.relationsNames(PlatformPermission)),
    internalUsage = true
  )

  /**
   * Read-only platform baseline of six permissions (settings, licences, users, groups, and partial
   * and personal connection reads), each turned into its relation name by mapping relationName
   * over the set. Like Admin, it uses a predefined RoleId constant and is flagged for internal
   * usage.
   */
  val Member = Role(
    id = RoleId.Member,
    name = RoleName("Member"),
    description = RoleDescription("A member"),
    permissionsDeclaration = Map(
      PlatformSchema.PlatformDefinition -> Set(
        PlatformSettingsRead,
        PlatformLicensesRead,
        PlatformUsersRead,
        PlatformGroupsRead,
        PlatformConnectionsPartialread,
        PlatformConnectionsPersonalread
      ).map(dsl.relationName)
    ),
    internalUsage = true
  )

  /**
   * Deprecated coarse read role spanning five resource definitions. Its id "viewer" is a key of
   * oldToNewRole, so convertOldRolesToNewOne swaps it for eight fine-grained ids, and the
   * permissions declared here play no part in that swap.
   */
  val Viewer = Role(
    id = RoleId("viewer"),
    name = RoleName("Viewer"),
    description = RoleDescription("Can view resources"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsConfigRead, KafkaTopicsDescribe, KafkaTopicsRead).map(relationName),
      ClusterDefinition -> Set(KafkaClustersConnect, KafkaClustersConfigRead, KafkaClustersAclRead).map(relationName),
      KafkaConnectDefinition -> Set(KafkaConnectsDescribe, KafkaConnectsStatus, KafkaConnectsConfigView).map(relationName),
      SubjectDefinition -> Set(KafkaSubjectsRead).map(relationName),
      ConsumerGroupDefinition -> Set(KafkaGroupsDescribe, KafkaGroupsRead).map(relationName)
    ),
    deprecated = true
  )

  /**
   * Deprecated coarse role that takes whole permission sets for topics, clusters, Kafka Connect,
   * subjects and consumer groups. Its id is the other key of oldToNewRole and expands to 29
   * fine-grained ids; addOldRole also uses this id to drop Viewer from any result that contains
   * it.
   */
  val Editor = Role(
    id = RoleId("editor"),
    name = RoleName("Editor"),
    description = RoleDescription("Can edit resources"),
    permissionsDeclaration = Map(
      TopicDefinition -> dsl.relationsNames(TopicPermissionSet),
      ClusterDefinition -> dsl.relationsNames(ClusterPermissionSet),
      KafkaConnectDefinition -> dsl.relationsNames(KafkaConnectPermissionSet),
      SubjectDefinition -> dsl.relationsNames(SubjectPermissionSet),
      ConsumerGroupDefinition -> dsl.relationsNames(ConsumerGroupsPermissionSet)
    ),
    deprecated = true
  )

  /**
   * The ClusterDefinition entry unions the relation names of five sets (cluster, topic, subject,
   * consumer group and ksqlDB), so the cluster-level grant carries those names as well. The same
   * sets also appear again under their own definitions, while Kafka Connect names stay only under
   * KafkaConnectDefinition.
   */
  val ClusterAdmin = Role(
    id = RoleId("clusterAdmin"),
    name = RoleName("cluster admin"),
    description = RoleDescription("Full access to resources of a given cluster"),
    permissionsDeclaration = Map(
      TopicDefinition -> dsl.relationsNames(TopicPermissionSet),
      ClusterDefinition -> (dsl.relationsNames(ClusterPermissionSet)
        ++ dsl.relationsNames(TopicPermissionSet)
        ++ dsl.relationsNames(SubjectPermissionSet)
        ++ dsl.relationsNames(ConsumerGroupsPermissionSet)
        ++ dsl.relationsNames(KsqlDBPermissionSet)),
      KafkaConnectDefinition -> dsl.relationsNames(KafkaConnectPermissionSet),
      SubjectDefinition -> dsl.relationsNames(SubjectPermissionSet),
      ConsumerGroupDefinition -> dsl.relationsNames(ConsumerGroupsPermissionSet),
      KsqlDBDefinition -> dsl.relationsNames(KsqlDBPermissionSet)
    ),
    internalUsage = true
  )

  /**
   * The ACL and broker roles each pair their action with KafkaClustersConnect; here the action is
   * reading ACLs. This role appears in both the Viewer and the Editor expansions.
   */
  val ClusterViewACL = Role(
    id = RoleId("clusterViewACL"),
    name = RoleName("cluster view acl"),
    description = RoleDescription("Can view acl of a cluster"),
    permissionsDeclaration = Map(
      ClusterDefinition -> Set(
        KafkaClustersAclRead,
        KafkaClustersConnect
      ).map(relationName)
    )
  )

  /**
   * Holds ACL create, delete and read plus connect. Only the Editor expansion lists it, so
   * converting Viewer never yields ACL changes.
   */
  val ClusterManageACL = Role(
    id = RoleId("clusterManageACL"),
    name = RoleName("cluster manage acl"),
    description = RoleDescription("Can create, delete and view acl of a cluster"),
    permissionsDeclaration = Map(
      ClusterDefinition -> Set(
        KafkaClustersAclCreate,
        KafkaClustersAclDelete,
        KafkaClustersConnect,
        KafkaClustersAclRead
      ).map(relationName)
    )
  )

  /**
   * Broker-config counterpart of ClusterViewACL: config read plus connect, listed in both old-role
   * expansions.
   */
  val ClusterViewBroker = Role(
    id = RoleId("clusterViewBroker"),
    name = RoleName("cluster view broker"),
    description = RoleDescription("Can view broker config"),
    permissionsDeclaration = Map(
      ClusterDefinition -> Set(
        KafkaClustersConfigRead,
        KafkaClustersConnect
      ).map(relationName)
    )
  )

  /**
   * Adds config edit to the two permissions of ClusterViewBroker, so it can read what it edits
   * without a companion role; only the Editor expansion lists it.
   */
  val ClusterEditBroker = Role(
    id = RoleId("clusterEditBroker"),
    name = RoleName("cluster edit broker"),
    description = RoleDescription("Can edit broker config"),
    permissionsDeclaration = Map(
      ClusterDefinition -> Set(
        KafkaClustersConfigEdit,
        KafkaClustersConnect,
        KafkaClustersConfigRead
      ).map(relationName)
    )
  )

  /**
   * The only cluster role with a single permission and no KafkaClustersConnect, so granting it
   * alone gives compatibility edit without the connect relation. Its display name speaks of schema
   * registry, while its id keeps the cluster prefix.
   */
  val ClusterEditSRCompatibility = Role(
    id = RoleId("clusterEditSRCompatibility"),
    name = RoleName("schema registry edit compatibility"),
    description = RoleDescription("Can edit schema registry compatibility"),
    permissionsDeclaration = Map(
      ClusterDefinition -> Set(
        KafkaClustersRegistryCompatibilityEdit
      ).map(relationName)
    )
  )

  /**
   * From here on, topic roles sit under TopicDefinition and each includes KafkaTopicsDescribe and
   * KafkaClustersConnect beside its main permission, so the cluster connect relation name is also
   * granted at topic level.
   */
  val TopicViewConfig = Role(
    id = RoleId("topicViewConfig"),
    name = RoleName("topic view config"),
    description = RoleDescription("Can view topic config"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(
        KafkaTopicsConfigRead,
        KafkaTopicsDescribe,
        KafkaClustersConnect
      ).map(relationName)
    )
  )

  /**
   * Repeats the read permissions of TopicViewConfig next to config edit, so holding this role
   * alone is enough to view the config being changed.
   */
  val TopicEditConfig = Role(
    id = RoleId("topicEditConfig"),
    name = RoleName("topic edit config"),
    description = RoleDescription("Can edit topic config"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsConfigEdit, KafkaTopicsDescribe, KafkaTopicsConfigRead, KafkaClustersConnect)
        .map(relationName)
    )
  )

  /**
   * Consume maps to KafkaTopicsRead. Lookups in this object, such as oldToNewRole, go by id, so
   * display names like this sentence-style one carry no meaning for them.
   */
  val TopicConsume = Role(
    id = RoleId("topicConsume"),
    name = RoleName("Can consume records of topic"),
    description = RoleDescription("Can consume topic"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsRead, KafkaTopicsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * Produce maps to KafkaTopicsWrite. It is in the Editor expansion and in
   * ApplicationResourceSupportAccess, but not in the Viewer expansion.
   */
  val TopicProduce = Role(
    id = RoleId("topicProduce"),
    name = RoleName("Can produce records on topic"),
    description = RoleDescription("Can produce topic"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsWrite, KafkaTopicsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * TopicCreate, TopicDelete, TopicEmpty and TopicAddPartition share one shape: a single topic
   * action plus describe and connect.
   */
  val TopicCreate = Role(
    id = RoleId("topicCreate"),
    name = RoleName("Can create topic"),
    description = RoleDescription("Can create topic"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsCreate, KafkaTopicsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * Delete feeds ApplicationResourceOpsAccess, whereas the emptying role below feeds the support
   * composite.
   */
  val TopicDelete = Role(
    id = RoleId("topicDelete"),
    name = RoleName("Can delete topic"),
    description = RoleDescription("Can delete topic"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsDelete, KafkaTopicsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * KafkaTopicsEmpty is declared apart from KafkaTopicsDelete, so emptying and deleting can be
   * granted separately.
   */
  val TopicEmpty = Role(
    id = RoleId("topicEmpty"),
    name = RoleName("Can empty topic"),
    description = RoleDescription("Can empty topic"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsEmpty, KafkaTopicsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * Last topic role. The Editor expansion lists all eight topic roles; the Viewer expansion lists
   * only TopicViewConfig and TopicConsume.
   */
  val TopicAddPartition = Role(
    id = RoleId("topicAddPartition"),
    name = RoleName("Can add topic partition"),
    description = RoleDescription("Can add topic partition"),
    permissionsDeclaration = Map(
      TopicDefinition -> Set(KafkaTopicsAddPartition, KafkaTopicsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * Consumer group roles sit under ConsumerGroupDefinition and, like the topic ones, add
   * KafkaClustersConnect; this view role holds read, describe and connect.
   */
  val ConsumerGroupView = Role(
    id = RoleId("consumerGroupView"),
    name = RoleName("Can view consumer group"),
    description = RoleDescription("Can view consumer group"),
    permissionsDeclaration = Map(
      ConsumerGroupDefinition -> Set(KafkaGroupsRead, KafkaGroupsDescribe, KafkaClustersConnect).map(relationName)
    )
  )

  /**
   * Each mutating consumer group role repeats the full view set (describe, read and connect)
   * beside its action, so each one stands alone.
   */
  val ConsumerGroupReset = Role(
    id = RoleId("consumerGroupReset"),
    name = RoleName("Can reset consumer group"),
    description = RoleDescription("Can reset consumer group"),
    permissionsDeclaration = Map(
      ConsumerGroupDefinition -> Set(KafkaGroupsReset, KafkaGroupsDescribe, KafkaGroupsRead, KafkaClustersConnect)
        .map(relationName)
    )
  )

  /**
   * Same four-permission shape as reset and delete, differing only in KafkaGroupsCreate.
   */
  val ConsumerGroupCreate = Role(
    id = RoleId("consumerGroupCreate"),
    name = RoleName("Can create consumer group"),
    description = RoleDescription("Can create consumer group"),
    permissionsDeclaration = Map(
      ConsumerGroupDefinition -> Set(KafkaGroupsCreate, KafkaGroupsDescribe, KafkaGroupsRead, KafkaClustersConnect)
        .map(relationName)
    )
  )
  /**
   * Completes the four consumer group roles in the Editor expansion; only ConsumerGroupView is in
   * the Viewer one.
   */
  val ConsumerGroupDelete = Role(
    id = RoleId("consumerGroupDelete"),
    name = RoleName("Can delete consumer group"),
    description = RoleDescription("Can delete consumer group"),
    permissionsDeclaration = Map(
      ConsumerGroupDefinition -> Set(KafkaGroupsDelete, KafkaGroupsDescribe, KafkaGroupsRead, KafkaClustersConnect)
        .map(relationName)
    )
  )

  /**
   * Subject roles include no KafkaClustersConnect. Each carries KafkaSubjectsRead, and only this
   * view role adds KafkaSubjectsDescribe.
   */
  val SubjectView = Role(
    id = RoleId("subjectView"),
    name = RoleName("Can view subject"),
    description = RoleDescription("Can view subject"),
    permissionsDeclaration = Map(
      SubjectDefinition -> Set(KafkaSubjectsRead, KafkaSubjectsDescribe).map(relationName)
    )
  )

  /**
   * Pairs compatibility edit with read but not describe, so subject describe comes only from
   * SubjectView.
   */
  val SubjectEditCompatibility = Role(
    id = RoleId("subjectEditCompatibility"),
    name = RoleName("Can edit subject compatibility"),
    description = RoleDescription("Can edit subject"),
    permissionsDeclaration = Map(
      SubjectDefinition -> Set(KafkaSubjectsRead, KafkaSubjectsCompatibilityEdit).map(relationName)
    )
  )

  /**
   * KafkaSubjectsEdit is the one action for both creating and updating; no subject role declares a
   * separate create permission.
   */
  val SubjectCreateUpdate = Role(
    id = RoleId("subjectCreateUpdate"),
    name = RoleName("Can create and update subject"),
    description = RoleDescription("Can edit or update subject"),
    permissionsDeclaration = Map(
      SubjectDefinition -> Set(KafkaSubjectsEdit, KafkaSubjectsRead).map(relationName)
    )
  )

  /**
   * Delete paired with read; together with the other three subject roles, it forms the subject
   * part of the Editor expansion.
   */
  val SubjectDelete = Role(
    id = RoleId("subjectDelete"),
    name = RoleName("Can delete subject"),
    description = RoleDescription("Can delete subject"),
    permissionsDeclaration = Map(
      SubjectDefinition -> Set(KafkaSubjectsDelete, KafkaSubjectsRead).map(relationName)
    )
  )

  /**
   * Kafka Connect roles sit under KafkaConnectDefinition and carry status and describe instead of
   * KafkaClustersConnect. The id spells "kafkaConnector" while the val says KafkaConnect;
   * oldToNewRole reads the id through .id, so only the RoleId string identifies it.
   */
  val KafkaConnectStatus = Role(
    id = RoleId("kafkaConnectorStatus"),
    name = RoleName("Can see connector status"),
    description = RoleDescription("Can see connector status"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsStatus, KafkaConnectsDescribe).map(relationName)
    )
  )

  /**
   * Adds config view to the status role's two permissions; both connect read roles are in the
   * Viewer expansion.
   */
  val KafkaConnectViewConfig = Role(
    id = RoleId("kafkaConnectorViewConfig"),
    name = RoleName("see connector config"),
    description = RoleDescription("Can see connector config"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsConfigView, KafkaConnectsDescribe, KafkaConnectsStatus).map(relationName)
    )
  )

  /**
   * Platform-level roles from here on are keyed on PlatformDefinition. None of them appears in
   * oldToNewRole or in the merged composites.
   */
  val TestingView = Role(
    id = RoleId("testingView"),
    name = RoleName("testing view"),
    description = RoleDescription("Can access testing"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformTestingView).map(relationName)
    )
  )

  /**
   * Grants the TaaS user permission together with group read and governance applications read,
   * putting a governance permission under the platform key.
   */
  val TaasView = Role(
    id = RoleId("taasView"),
    name = RoleName("taas view"),
    description = RoleDescription("Can access topic as a service"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformTaasUser, PlatformGroupsRead, GovernanceApplicationsRead).map(relationName)
    )
  )

  /**
   * Shares PlatformTaasUser with TaasView but adds application and environment creation in place
   * of TaasView's two reads, so it does not contain them.
   */
  val TaasManage = Role(
    id = RoleId("taasManage"),
    name = RoleName("taas manage"),
    description = RoleDescription("Can manage topic as a service"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformTaasUser, PlatformApplicationsCreate, PlatformEnvironmentsCreate).map(relationName)
    )
  )

  /**
   * Read trio over users, groups and role bindings.
   */
  val UserView = Role(
    id = RoleId("userView"),
    name = RoleName("user view"),
    description = RoleDescription("Can view user and group"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformUsersRead, PlatformGroupsRead, PlatformRolebindingsRead).map(relationName)
    )
  )

  /**
   * Ten platform permissions: UserView's three reads plus user manage; group create, delete, edit
   * and manage; and PlatformRolebindings with PlatformRolebindingsManage. Holders need no UserView
   * grant to see what they change.
   */
  val UserManage = Role(
    id = RoleId("userManage"),
    name = RoleName("user manage"),
    description = RoleDescription("Can manage user"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(
        PlatformUsersRead,
        PlatformUsersManage,
        PlatformGroupsRead,
        PlatformGroupsCreate,
        PlatformGroupsDelete,
        PlatformGroupsEdit,
        PlatformGroupsManage,
        PlatformRolebindings,
        PlatformRolebindingsRead,
        PlatformRolebindingsManage
      ).map(relationName)
    )
  )

  /**
   * Audit log read comes with partial connection read, which Member and ClusterConnectionsManage
   * also hold.
   */
  val AuditLogView = Role(
    id = RoleId("auditLogView"),
    name = RoleName("audit log view"),
    description = RoleDescription("Can view audit log"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformAuditlogRead, PlatformConnectionsPartialread).map(relationName)
    )
  )

  /**
   * The two datamasking roles follow a read versus read-plus-write pattern.
   */
  val DatamaskingView = Role(
    id = RoleId("datamaskingView"),
    name = RoleName("datamasking view"),
    description = RoleDescription("Can view datamasking rules"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformDatamaskingPoliciesRead).map(relationName)
    )
  )

  /**
   * Write is paired with read, so the manage role needs no companion view role.
   */
  val DatamaskingManage = Role(
    id = RoleId("datamaskingManage"),
    name = RoleName("datamasking manage"),
    description = RoleDescription("Can manage datamasking rules"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformDatamaskingPoliciesRead, PlatformDatamaskingPoliciesWrite).map(relationName)
    )
  )

  /**
   * Integrations permissions back the notification channel roles; the view role holds read only.
   */
  val NotificationChannelView = Role(
    id = RoleId("notificationChannelView"),
    name = RoleName("notification channel view"),
    description = RoleDescription("Can view notification channel"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformIntegrationsRead).map(relationName)
    )
  )

  /**
   * Adds edit and delete to read; this set declares no create permission.
   */
  val NotificationChannelManage = Role(
    id = RoleId("notificationChannelManage"),
    name = RoleName("notification channel manage"),
    description = RoleDescription("Can manage notification channel"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(PlatformIntegrationsRead, PlatformIntegrationsEdit, PlatformIntegrationsDelete).map(relationName)
    )
  )

  /**
   * Five connection permissions, from full and partial read through create, edit and delete.
   */
  val ClusterConnectionsManage = Role(
    id = RoleId("clusterConnectionsManage"),
    name = RoleName("ClusterConnectionManage"),
    description = RoleDescription("Can manage cluster connection"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(
        PlatformConnectionsRead,
        PlatformConnectionsPartialread,
        PlatformConnectionsCreate,
        PlatformConnectionsEdit,
        PlatformConnectionsDelete
      ).map(relationName)
    )
  )

  /**
   * Certificate read, create and delete; no edit permission is declared.
   */
  val CertificateManage = Role(
    id = RoleId("certificateManage"),
    name = RoleName("certificateManage"),
    description = RoleDescription("Can edit certificate"),
    permissionsDeclaration = Map(
      PlatformDefinition -> Set(
        PlatformCertificatesRead,
        PlatformCertificatesCreate,
        PlatformCertificatesDelete
      ).map(relationName)
    )
  )

  /**
   * Brings along describe, status and config view with config edit, so it contains every
   * permission of KafkaConnectViewConfig.
   */
  val KafkaConnectEditConfig = Role(
    id = RoleId("kafkaConnectorEditConfig"),
    name = RoleName("edit connector config"),
    description = RoleDescription("Can edit connector config"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(
        KafkaConnectsConfigEdit,
        KafkaConnectsDescribe,
        KafkaConnectsStatus,
        KafkaConnectsConfigView
      ).map(relationName)
    )
  )

  /**
   * The create, update, delete, restart and pause/resume connector roles each add describe and
   * status to one action; the deprecated update role below declares this exact set.
   */
  val KafkaConnectCreate = Role(
    id = RoleId("kafkaConnectorCreate"),
    name = RoleName("create connector"),
    description = RoleDescription("Can create connector"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsCreate, KafkaConnectsDescribe, KafkaConnectsStatus).map(relationName)
    )
  )

  /**
   * Declares the same three permissions as KafkaConnectCreate. It differs only in id, name,
   * description and the deprecated flag.
   */
  val KafkaConnectUpdate = Role(
    id = RoleId("kafkaConnectorUpdate"),
    name = RoleName("update connector"),
    description = RoleDescription("Can update connector"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsCreate, KafkaConnectsDescribe, KafkaConnectsStatus).map(relationName)
    ),
    deprecated = true
  )

  /**
   * Pairs KafkaConnectsDelete with describe and status.
   */
  val KafkaConnectDelete = Role(
    id = RoleId("kafkaConnectorDelete"),
    name = RoleName("delete connector"),
    description = RoleDescription("Can delete connector"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsDelete, KafkaConnectsDescribe, KafkaConnectsStatus).map(relationName)
    )
  )

  /**
   * This id starts "kafkaConnect", not "kafkaConnector" like the earlier connector roles;
   * oldToNewRole reads it through .id, so this exact string identifies the role.
   */
  val KafkaConnectRestart = Role(
    id = RoleId("kafkaConnectRestart"),
    name = RoleName("restart connector"),
    description = RoleDescription("Can restart a connector"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsRestart, KafkaConnectsDescribe, KafkaConnectsStatus).map(relationName)
    )
  )

  /**
   * One relation covers both pausing and resuming; together with KafkaConnectRestart, it goes into
   * the support composite.
   */
  val KafkaConnectPauseResume = Role(
    id = RoleId("kafkaConnectPauseResume"),
    name = RoleName("connector pause/resume"),
    description = RoleDescription("Can pause/resume a connector"),
    permissionsDeclaration = Map(
      KafkaConnectDefinition -> Set(KafkaConnectsPauseOrResume, KafkaConnectsDescribe, KafkaConnectsStatus).map(relationName)
    )
  )

  /**
   * Single ksqlDB access relation under KsqlDBDefinition; no composite or old-role expansion lists
   * this role.
   */
  val KsqldbAccess = Role(
    id = RoleId("ksqldbAccess"),
    name = RoleName("ksqldb access"),
    description = RoleDescription("Can access ksqldb"),
    permissionsDeclaration = Map(
      KsqlDBDefinition -> Set(KafkaKsqldbsAccess).map(relationName)
    )
  )

  /**
   * Gives whole permission sets on topics, Kafka Connect, subjects, consumer groups and ksqlDB,
   * plus the governance environment set under the governance application instance definition name.
   * Unlike ClusterAdmin, it declares nothing under ClusterDefinition.
   */
  val ApplicationResourceFullAccess = Role(
    id = RoleId("applicationResourceFullAccess"),
    name = RoleName("application resources full access"),
    description = RoleDescription(
      "give full access to Kafka resources (topics, consumer, connect, subject, ksql). This role is used to give all permissions on resources link to Application instance in self serve."
    ),
    permissionsDeclaration = Map(
      TopicDefinition -> dsl.relationsNames(TopicPermissionSet),
      KafkaConnectDefinition -> dsl.relationsNames(KafkaConnectPermissionSet),
      SubjectDefinition -> dsl.relationsNames(SubjectPermissionSet),
      ConsumerGroupDefinition -> dsl.relationsNames(ConsumerGroupsPermissionSet),
      KsqlDBDefinition -> dsl.relationsNames(KsqlDBPermissionSet),
      Governance.GovernanceApplicationInstanceDefinitionName -> dsl.relationsNames(GovernanceEnvPermissionSet)
    ),
    internalUsage = true
  )

  /**
   * Built with Role.merge from six roles declared earlier. Scala initialises object vals in order,
   * so the listed roles must stay above this line; moved below, they would still be null when
   * merge runs. Whatever this composite holds is derived by Role.merge from those role values.
   */
  val ApplicationResourceBrowseAccess = Role.merge(
    id = RoleId("applicationResourceBrowseAccess"),
    name = RoleName("application resources browse access"),
    description = RoleDescription("give browse access to Kafka resources (topics, consumer, connect, subject, ksql)."),
    deprecated = false,
    internalUsage = true,
    roles = List(
      TopicConsume,
      TopicViewConfig,
      SubjectView,
      ConsumerGroupView,
      KafkaConnectViewConfig,
      KafkaConnectStatus
    )
  )

  /**
   * Support composite from five earlier action roles: produce, empty, group reset, connector
   * pause/resume and restart. No view role is listed; each listed role declares its own describe,
   * read or status companions. The same ordering rule as the browse composite applies.
   */
  val ApplicationResourceSupportAccess = Role.merge(
    id = RoleId("applicationResourceSupportAccess"),
    name = RoleName("application resources support access"),
    description = RoleDescription("give support access to Kafka resources (topics, consumer, connect, subject, ksql)."),
    deprecated = false,
    internalUsage = true,
    roles = List(
      TopicProduce,
      TopicEmpty,
      ConsumerGroupReset,
      KafkaConnectPauseResume,
      KafkaConnectRestart
    )
  )
  /**
   * Ops composite from thirteen roles, among them the deprecated KafkaConnectUpdate next to
   * KafkaConnectCreate, whose declared permissions are identical. Every listed val must be
   * declared above this one.
   */
  val ApplicationResourceOpsAccess = Role.merge(
    id = RoleId("applicationResourceOpsAccess"),
    name = RoleName("application resources ops access"),
    description = RoleDescription("give ops access to Kafka resources (topics, consumer, connect, subject, ksql)."),
    deprecated = false,
    internalUsage = true,
    roles = List(
      TopicCreate,
      TopicEditConfig,
      TopicAddPartition,
      TopicDelete,
      SubjectCreateUpdate,
      SubjectDelete,
      SubjectEditCompatibility,
      ConsumerGroupCreate,
      ConsumerGroupDelete,
      KafkaConnectEditConfig,
      KafkaConnectDelete,
      KafkaConnectUpdate,
      KafkaConnectCreate
    )
  )

  /**
   * Only the deprecated Editor and Viewer roles are keys. Values are ids of the fine-grained
   * roles, and both conversions below read them as sets of ids, never as permissions. A role added
   * to or removed from a set changes what convertOldRolesToNewOne hands out. It also changes what
   * addOldRole requires before it puts the old id back.
   */
  val oldToNewRole: Map[RoleId, Set[RoleId]] = Map(
    Editor.id -> Set(
      ClusterViewACL.id,
      ClusterManageACL.id,
      ClusterViewBroker.id,
      ClusterEditBroker.id,
      ClusterEditSRCompatibility.id,
      TopicViewConfig.id,
      TopicEditConfig.id,
      TopicConsume.id,
      TopicProduce.id,
      TopicCreate.id,
      TopicDelete.id,
      TopicEmpty.id,
      TopicAddPartition.id,
      ConsumerGroupView.id,
      ConsumerGroupReset.id,
      ConsumerGroupCreate.id,
      ConsumerGroupDelete.id,
      SubjectView.id,
      SubjectEditCompatibility.id,
      SubjectCreateUpdate.id,
      SubjectDelete.id,
      KafkaConnectStatus.id,
      KafkaConnectViewConfig.id,
      KafkaConnectEditConfig.id,
      KafkaConnectCreate.id,
      KafkaConnectUpdate.id,
      KafkaConnectDelete.id,
      KafkaConnectRestart.id,
      KafkaConnectPauseResume.id
    ),
    Viewer.id -> Set(
      ClusterViewACL.id,
      ClusterViewBroker.id,
      TopicViewConfig.id,
      TopicConsume.id,
      ConsumerGroupView.id,
      SubjectView.id,
      KafkaConnectStatus.id,
      KafkaConnectViewConfig.id
    )
  )

  /** Replaces each old role with its new equivalents according to oldToNewRole.
    *
    * Role ids without a mapping are kept as they are.
    */
  def convertOldRolesToNewOne(roleIds: Set[RoleId]): Set[RoleId] =
    // flatMap lets each id contribute a set, and the resulting Set removes duplicates. Example:
    // Set(editor, viewer) gives just the 29 Editor ids, because all eight Viewer ids are among
    // them; Set(viewer, auditLogView) gives nine ids. Old ids never survive, and empty input gives
    // an empty set.
    roleIds.flatMap(id => oldToNewRole.get(id) match {
      // A mapped old id is replaced by its whole set and is not kept itself.
      case Some(newEquivalent) => newEquivalent
      // Unmapped ids, fine-grained or unknown, pass through unchanged.
      case None => Set(id)
    })

  /** Adds every old role whose new equivalents are all contained in roleIds.
    *
    * Viewer is dropped when the result contains Editor.
    */
  def addOldRole(roleIds: Set[RoleId]): Set[RoleId] = {
    // Folds over the two entries of oldToNewRole starting from the input, so the fold only adds
    // ids; Viewer is the one id that can be removed, and only below.
    val result = oldToNewRole.foldLeft(roleIds){
      // subsetOf tests the original roleIds, not the growing acc, so an old id added in one step
      // cannot satisfy another test. Example: the eight Viewer ids alone add viewer, giving nine.
      // The 29 Editor ids pass both tests, since Viewer's set lies inside Editor's. Empty input
      // adds nothing, as neither set is empty.
      case (acc, (oldRoleId, newEquivalent)) => if (newEquivalent.subsetOf(roleIds)) acc + oldRoleId else acc
    }
    // Checks the result, not only what the fold added, so an input already holding editor also
    // loses viewer: Set(editor, viewer) returns Set(editor).
    if (result.contains(Editor.id)) {
      // For the 29 Editor ids this leaves 30: those ids plus editor, with viewer gone. Running
      // convertOldRolesToNewOne on Set(editor) and then this method likewise gives those 30 ids,
      // not Set(editor).
      result - Viewer.id
    } else {
      // Without editor, viewer stays whenever all eight of its ids were present.
      result
    }
  }

  /**
   * Holds each of the 51 role values declared above, deprecated and internal ones included. It
   * comes last so every referenced val is already initialised, and a new role val is missing from
   * this set unless it is added to the list.
   */
  val AllRoles: Set[Role] = Set(
    Admin,
    AuditLogView,
    CertificateManage,
    ClusterAdmin,
    ClusterConnectionsManage,
    ClusterEditBroker,
    ClusterEditSRCompatibility,
    ClusterManageACL,
    ClusterViewACL,
    ClusterViewBroker,
    ConsumerGroupCreate,
    ConsumerGroupDelete,
    ConsumerGroupReset,
    ConsumerGroupView,
    DatamaskingManage,
    DatamaskingView,
    Editor,
    KafkaConnectCreate,
    KafkaConnectDelete,
    KafkaConnectEditConfig,
    KafkaConnectPauseResume,
    KafkaConnectRestart,
    KafkaConnectStatus,
    KafkaConnectUpdate,
    KafkaConnectViewConfig,
    Member,
    NotificationChannelManage,
    NotificationChannelView,
    SubjectCreateUpdate,
    SubjectDelete,
    SubjectEditCompatibility,
    SubjectView,
    TaasManage,
    TaasView,
    TestingView,
    TopicAddPartition,
    TopicConsume,
    TopicCreate,
    TopicDelete,
    TopicEditConfig,
    TopicEmpty,
    TopicProduce,
    TopicViewConfig,
    UserManage,
    UserView,
    Viewer,
    KsqldbAccess,
    ApplicationResourceFullAccess,
    ApplicationResourceBrowseAccess,
    ApplicationResourceOpsAccess,
    ApplicationResourceSupportAccess
  )
