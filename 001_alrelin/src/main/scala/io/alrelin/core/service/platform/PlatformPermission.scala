/*
 * Defines a closed set of platform, Kafka, governance and other permissions as enumeratum case
 * objects, each serialised under a dot-separated lowercase name built from its object name. The
 * companion keeps two views of that set: `values`, gathered by the enum macro, and `permissions`,
 * a hand-written set that `filterByPrefix` searches by name. `enrichWithDeprecated` adds coarser
 * permissions to a granted set when all of their finer counterparts are present, using the pairs
 * in `equivalentForDeprecatedPermission`. No mutable state is held, so members can be called in
 * any order.
 */
package io.alrelin.core.service.platform

import enumeratum._

/**
 * Dotcase splits the object name at each capital letter, lowercases the parts and joins them with
 * dots, so KafkaTopicsConfigRead gets the entryName "kafka.topics.config.read"; JSON carries that
 * string and filterByPrefix matches against it. Mixing in Product with Serializable keeps
 * collections of these objects typed as PlatformPermission rather than an inferred compound type,
 * and sealing lets the enum macro see every case object.
 */
sealed trait PlatformPermission extends EnumEntry with EnumEntry.Dotcase with Product with Serializable

/**
 * CirceEnum writes entryName to JSON and reads it back through the enum, so a JSON string that
 * names no case object fails to decode rather than yielding a value.
 */
object PlatformPermission extends Enum[PlatformPermission] with CirceEnum[PlatformPermission] with PermissionSet {
  /**
   * findValues collects every case object declared in this object at compile time, in declaration
   * order.
   */
  val values: IndexedSeq[PlatformPermission] = findValues
  /**
   * Kept by hand alongside the declarations below: a new case object must also be added here, or
   * filterByPrefix will never return it even though values and JSON decoding know it.
   */
  override val permissions: Set[PlatformPermission] = Set(
    KafkaConnectsRead,
    PlatformSettingsRead,
    PlatformSettingsEdit,
    PlatformGatewayEdit,
    PlatformConnectionsRead,
    PlatformConnectionsPartialread,
    PlatformConnectionsPersonalread,
    PlatformConnectionsCreate,
    PlatformConnectionsEdit,
    PlatformConnectionsDelete,
    PlatformIntegrationsRead,
    PlatformIntegrationsEdit,
    PlatformIntegrationsDelete,
    PlatformRolesRead,
    PlatformRolesCreate,
    PlatformRolesEdit,
    PlatformRolebindingsRead,
    PlatformRolebindingsManage,
    PlatformRolebindings,
    PlatformUsersRead,
    PlatformUsersManage,
    PlatformGroupsRead,
    PlatformGroupsCreate,
    PlatformGroupsDelete,
    PlatformGroupsEdit,
    PlatformGroupsManage,
    PlatformAuditlogRead,
    PlatformLicensesCreate,
    PlatformLicensesRead,
    PlatformLicensesUpdate,
    PlatformOrganizationDelete,
    PlatformKafkaSql,
    KafkaTopicsConfigRead,
    KafkaTopicsConfigEdit,
    KafkaTopicsDescribe,
    KafkaTopicsRead,
    KafkaTopicsWrite,
    KafkaTopicsEmpty,
    KafkaTopicsCreate,
    KafkaTopicsDelete,
    KafkaTopicsAddPartition,
    KafkaClustersConnect,
    KafkaClustersConfigRead,
    KafkaClustersConfigEdit,
    KafkaClustersAclRead,
    KafkaClustersAclCreate,
    KafkaClustersAclDelete,
    KafkaClustersRegistryCompatibilityEdit,
    KafkaSubjectsRead,
    KafkaSubjectsEdit,
    KafkaSubjectsDelete,
    KafkaSubjectsCompatibilityEdit,
    KafkaSubjectsDescribe,
    KafkaConnectsConfigView,
    KafkaConnectsDescribe,
    KafkaConnectsStatus,
    KafkaConnectsConfigEdit,
    KafkaConnectsCreate,
    KafkaConnectsUpdate,
    KafkaConnectsDelete,
    KafkaConnectsRestart,
    KafkaConnectsPauseOrResume,
    KafkaConnectsEdit,
    KafkaConnectsTaskManage,
    KafkaGroupsDescribe,
    KafkaGroupsRead,
    KafkaGroupsCreate,
    KafkaGroupsDelete,
    KafkaGroupsReset,
    KafkaGroupsEdit,
    GovernanceApplicationsRead,
    GovernanceApplicationsEdit,
    GovernanceApplicationsAccessAsk,
    GovernanceApplicationsAccessRead,
    GovernanceApplicationsAccessValidate,
    GovernanceEnvPermissionEdit,
    ApplicationOwnResource,
    PlatformDatamaskingPoliciesRead,
    PlatformDatamaskingPoliciesWrite,
    PlatformCertificatesRead,
    PlatformCertificatesCreate,
    PlatformCertificatesDelete,
    PlatformTokenRead,
    PlatformTokenCreate,
    PlatformTokenDelete,
    PlatformTestingView,
    PlatformTaasUser,
    PlatformApplicationsCreate,
    PlatformEnvironmentsCreate,
    KafkaKsqldbsAccess,
  )
  /**
   * Each pair links a set of fine-grained permissions to the single permission that
   * enrichWithDeprecated grants when the whole set is held; holding only part of a set grants
   * nothing.
   */
  val equivalentForDeprecatedPermission: List[(Set[PlatformPermission], PlatformPermission)] = List(
    Set(KafkaConnectsDescribe, KafkaConnectsStatus)                                             -> KafkaConnectsRead,
    Set(KafkaConnectsCreate, KafkaConnectsUpdate, KafkaConnectsDelete, KafkaConnectsConfigEdit) -> KafkaConnectsEdit,
    Set(KafkaConnectsRestart, KafkaConnectsPauseOrResume)                                       -> KafkaConnectsTaskManage,
    Set(KafkaGroupsCreate, KafkaGroupsDelete, KafkaGroupsReset)                                 -> KafkaGroupsEdit,
  )

  // Adds each equivalent permission whose whole set of counterparts is already contained in the given set
  def enrichWithDeprecated(set: Set[PlatformPermission]): Set[PlatformPermission] = {
    // The method chain binds tighter than ++, so the matching equivalents are collected first and
    // then merged into the input. Example: {KafkaConnectsDescribe, KafkaConnectsStatus,
    // KafkaGroupsCreate} gains KafkaConnectsRead but not KafkaGroupsEdit, which also needs
    // KafkaGroupsDelete and KafkaGroupsReset, giving four permissions. An empty input stays empty.
    // Only one pass is made against the original input, so a permission added here never satisfies
    // another pair.
    set ++ equivalentForDeprecatedPermission
      .filter(_._1.subsetOf(set))
      .map(_._2)
      .toSet
  }

  // platform
  case object KafkaConnectsRead extends PlatformPermission
  case object PlatformSettingsRead extends PlatformPermission
  case object PlatformSettingsEdit extends PlatformPermission
  case object PlatformGatewayEdit extends PlatformPermission
  case object PlatformConnectionsRead extends PlatformPermission
  /**
   * Only the P of Partialread is capital, so the name is "platform.connections.partialread", with
   * no dot between partial and read.
   */
  case object PlatformConnectionsPartialread extends PlatformPermission
  case object PlatformConnectionsPersonalread extends PlatformPermission
  case object PlatformConnectionsCreate extends PlatformPermission
  case object PlatformConnectionsEdit extends PlatformPermission
  case object PlatformConnectionsDelete extends PlatformPermission
  case object PlatformIntegrationsRead extends PlatformPermission
  case object PlatformIntegrationsEdit extends PlatformPermission
  case object PlatformIntegrationsDelete extends PlatformPermission
  case object PlatformRolesRead extends PlatformPermission
  case object PlatformRolesCreate extends PlatformPermission
  case object PlatformRolesEdit extends PlatformPermission
  case object PlatformRolebindingsRead extends PlatformPermission
  case object PlatformRolebindingsManage extends PlatformPermission
  /**
   * Its name "platform.rolebindings" is a prefix of the read and manage names, so filterByPrefix
   * with that string returns all three.
   */
  case object PlatformRolebindings extends PlatformPermission
  case object PlatformUsersRead extends PlatformPermission
  case object PlatformUsersManage extends PlatformPermission
  case object PlatformGroupsRead extends PlatformPermission
  case object PlatformGroupsCreate extends PlatformPermission
  case object PlatformGroupsDelete extends PlatformPermission
  case object PlatformGroupsEdit extends PlatformPermission
  case object PlatformGroupsManage extends PlatformPermission
  case object PlatformAuditlogRead extends PlatformPermission
  case object PlatformLicensesCreate extends PlatformPermission
  case object PlatformLicensesRead extends PlatformPermission
  case object PlatformLicensesUpdate extends PlatformPermission
  case object PlatformOrganizationDelete extends PlatformPermission
  case object PlatformKafkaSql extends PlatformPermission

  // kafka
  case object KafkaTopicsConfigRead extends PlatformPermission
  case object KafkaTopicsConfigEdit extends PlatformPermission
  case object KafkaTopicsDescribe extends PlatformPermission
  case object KafkaTopicsRead extends PlatformPermission
  case object KafkaTopicsWrite extends PlatformPermission
  case object KafkaTopicsEmpty extends PlatformPermission
  case object KafkaTopicsCreate extends PlatformPermission
  case object KafkaTopicsDelete extends PlatformPermission
  case object KafkaTopicsAddPartition extends PlatformPermission
  case object KafkaClustersConnect extends PlatformPermission
  case object KafkaClustersConfigRead extends PlatformPermission
  case object KafkaClustersConfigEdit extends PlatformPermission
  case object KafkaClustersAclRead extends PlatformPermission
  case object KafkaClustersAclCreate extends PlatformPermission
  case object KafkaClustersAclDelete extends PlatformPermission
  /**
   * Named "kafka.clusters.registry.compatibility.edit", since each capital starts a new dot
   * segment.
   */
  case object KafkaClustersRegistryCompatibilityEdit extends PlatformPermission
  case object KafkaSubjectsRead extends PlatformPermission
  case object KafkaSubjectsEdit extends PlatformPermission
  case object KafkaSubjectsDelete extends PlatformPermission
  case object KafkaSubjectsCompatibilityEdit extends PlatformPermission
  case object KafkaSubjectsDescribe extends PlatformPermission
  case object KafkaConnectsConfigView extends PlatformPermission
  /**
   * Together with KafkaConnectsStatus, this grants KafkaConnectsRead through enrichWithDeprecated.
   */
  case object KafkaConnectsDescribe extends PlatformPermission
  case object KafkaConnectsStatus extends PlatformPermission
  case object KafkaConnectsConfigEdit extends PlatformPermission
  case object KafkaConnectsCreate extends PlatformPermission
  case object KafkaConnectsUpdate extends PlatformPermission
  case object KafkaConnectsDelete extends PlatformPermission
  case object KafkaConnectsRestart extends PlatformPermission
  case object KafkaConnectsPauseOrResume extends PlatformPermission
  /**
   * Granted by enrichWithDeprecated only when KafkaConnectsCreate, KafkaConnectsUpdate,
   * KafkaConnectsDelete and KafkaConnectsConfigEdit are all held.
   */
  case object KafkaConnectsEdit extends PlatformPermission
  case object KafkaConnectsTaskManage extends PlatformPermission
  case object KafkaGroupsDescribe extends PlatformPermission
  case object KafkaGroupsRead extends PlatformPermission
  case object KafkaGroupsCreate extends PlatformPermission
  case object KafkaGroupsDelete extends PlatformPermission
  case object KafkaGroupsReset extends PlatformPermission
  case object KafkaGroupsEdit extends PlatformPermission

  // governance
  case object GovernanceApplicationsRead extends PlatformPermission
  case object GovernanceApplicationsEdit extends PlatformPermission
  case object GovernanceApplicationsAccessAsk extends PlatformPermission
  case object GovernanceApplicationsAccessRead extends PlatformPermission
  case object GovernanceApplicationsAccessValidate extends PlatformPermission
  case object GovernanceEnvPermissionEdit extends PlatformPermission
  case object ApplicationOwnResource extends PlatformPermission

  // data masking
  case object PlatformDatamaskingPoliciesRead extends PlatformPermission
  case object PlatformDatamaskingPoliciesWrite extends PlatformPermission

  // certificates
  case object PlatformCertificatesRead extends PlatformPermission
  case object PlatformCertificatesCreate extends PlatformPermission
  case object PlatformCertificatesDelete extends PlatformPermission

  // token
  case object PlatformTokenRead extends PlatformPermission
  case object PlatformTokenCreate extends PlatformPermission
  case object PlatformTokenDelete extends PlatformPermission

  // testing
  case object PlatformTestingView extends PlatformPermission

  // taas
  case object PlatformTaasUser extends PlatformPermission

  // self-serve
  case object PlatformApplicationsCreate extends PlatformPermission
  case object PlatformEnvironmentsCreate extends PlatformPermission

  // ksqldb
  case object KafkaKsqldbsAccess extends PlatformPermission

  /**
   * Uses a plain, case-sensitive startsWith on entryName over permissions, not values. No dot is
   * required after the prefix, so "kafka.group" also matches every "kafka.groups." name. An empty
   * prefix returns the whole set, and a prefix containing capitals matches nothing, since Dotcase
   * names are all lowercase.
   */
  def filterByPrefix(prefix: String): Set[PlatformPermission] = {
    permissions.filter(_.entryName.startsWith(prefix))
  }
}
