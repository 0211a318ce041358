/*
 * Models a schema-registry subject and converts it to and from a metadata and spec pair, which the
 * given audit-log and ToMetadataAndSpec instances rely on. toMetadataAndSpec turns empty labels
 * and references into None. fromSpecAndMetadata turns None back into empty collections and drops
 * id and version. A round trip therefore keeps the content but loses id and version.
 */
package io.alrelin.core.domain.selfserve

import io.alrelin.audit.v3.*
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.circe.Encoder

final case class Subject(
    name: SubjectName,
    cluster: ClusterSlug,
    labels: Map[LabelKey, String],
    format: SchemaFormat,
    compatibility: Option[SchemaCompatibility],
    schema: String,
    id: Option[Int],
    version: Option[Int],
    references: List[SchemaReference]
) {
  /**
   * Empty collections become None, so a subject with no labels carries None rather than an empty
   * map, and the same holds for references.
   */
  def toMetadataAndSpec: (SubjectMetadata, SubjectSpec) =
    SubjectMetadata(name, cluster, Option.when(labels.nonEmpty)(labels)) -> SubjectSpec(
      format,
      compatibility,
      schema,
      id,
      version,
      Option.when(references.nonEmpty)(references)
    )
}
object Subject {
  given AuditLogResourceResolver[Subject] = AuditLogResourceResolver.instance(AuditLogResourceType.Subject)
  given ToMetadataAndSpec[Subject] =
    ToMetadataAndSpec.instance[Subject, SubjectMetadata, SubjectSpec](_.toMetadataAndSpec)

  /**
   * This ignores subjectSpec.id and subjectSpec.version and always sets both to None. Missing
   * labels become an empty map, and missing references become an empty list.
   */
  def fromSpecAndMetadata(subjectMetadata: SubjectMetadata, subjectSpec: SubjectSpec): Subject =
    Subject(
      name = subjectMetadata.name,
      cluster = subjectMetadata.cluster,
      labels = subjectMetadata.labels.getOrElse(Map.empty),
      format = subjectSpec.format,
      compatibility = subjectSpec.compatibility,
      schema = subjectSpec.schema,
      id = None,
      version = None,
      references = subjectSpec.references.getOrElse(List.empty)
    )

}

final case class SubjectMetadata(name: SubjectName, cluster: ClusterSlug, labels: Option[Map[LabelKey, String]])
    derives Encoder

final case class SubjectSpec(
    format: SchemaFormat,
    compatibility: Option[SchemaCompatibility],
    schema: String,
    id: Option[Int],
    version: Option[Int],
    references: Option[List[SchemaReference]]
) derives Encoder
