package io.alrelin.core.domain.selfserve

import io.alrelin.admin.domain.dtos.UpsertApplicationRequest
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.values.ResourceName
import io.circe.Encoder

case class Application(name: ResourceName, title: String, description: Option[String], owner: String) :

  def toSpecAndMetadata: (ApplicationMetadata, ApplicationSpec) =
    /**
     * The tuple puts metadata first even though the method name lists spec first; the name goes
     * into metadata and everything else into spec.
     */
    val metadata = ApplicationMetadata(name)
    metadata -> ApplicationSpec(title, description, owner)

  /**
   * The request carries no owner field, so owner is dropped here; the caller supplies the group
   * id.
   */
  def toRequest(groupId: Int): UpsertApplicationRequest =
    UpsertApplicationRequest(name, title, description, groupId)

object Application:
  /**
   * Reverses toSpecAndMetadata, so splitting an Application and rebuilding it gives an equal
   * value.
   */
  def fromSpecAndMetadata(applicationMetadata: ApplicationMetadata, applicationSpec: ApplicationSpec): Application =
    Application(
      name = applicationMetadata.name,
      title = applicationSpec.title,
      description = applicationSpec.description,
      owner = applicationSpec.owner
    )

  /**
   * Lets audit code get the (metadata, spec) pair from any Application through toSpecAndMetadata.
   */
  given ToMetadataAndSpec[Application] =
    ToMetadataAndSpec.instance((_: Application).toSpecAndMetadata)

  given AuditLogResourceResolver[Application] = AuditLogResourceResolver.instance(AuditLogResourceType.Application)

final case class ApplicationMetadata(name: ResourceName) derives Encoder

/**
 * The derived circe Encoder names JSON keys after these fields.
 */
final case class ApplicationSpec(title: String, description: Option[String], owner: String) derives Encoder
