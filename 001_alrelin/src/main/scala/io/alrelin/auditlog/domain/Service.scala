/*
 * Models six services as an enumeratum enum, converts legacy ServiceV1 names into it, and stores
 * it in the database as text. Database reads ignore case, so the lowercased value that doobieMeta
 * writes reads back as the same entry.
 */
package io.alrelin.auditlog.domain

import doobie.util.meta.Meta
import enumeratum.{ Enum, EnumEntry }
import io.alrelin.common.circe.PermissifCirceEnum

sealed trait Service extends EnumEntry with EnumEntry.LowerCamelcase

object Service extends Enum[Service] with PermissifCirceEnum[Service] {
  override def values: IndexedSeq[Service] =
    IndexedSeq(AdminPortal, Testing, Devtools, DataMasking, TopicAsAService, Authenticator)

  case object AdminPortal       extends Service
  case object Testing           extends Service
  case object Devtools          extends Service
  case object DataMasking       extends Service
  case object TopicAsAService   extends Service
  case object Authenticator     extends Service

  def fromServiceV1(serviceV1: ServiceV1): Option[Service] = {
    // Removing underscores lets snake-case names match an entry ignoring case, e.g. "admin_portal"
    // becomes "adminportal" and resolves to AdminPortal; names matching nothing yield None.
    val withoutUnderscore = serviceV1.replace("_", "")
    // falls back to the legacy names that differ from the current entry names
    Service.withNameInsensitiveOption(withoutUnderscore).orElse {
      withoutUnderscore.toLowerCase() match {
        case "portal"         => Some(Service.AdminPortal)
        case "taas"           => Some(Service.TopicAsAService)
        case "console"        => Some(Service.Devtools)
        case "authenticator"  => Some(Service.Authenticator)
        case _                => None
      }
    }
  }

  implicit val doobieMeta: Meta[Service] =
    // Writes the lowercased entry name, e.g. "topicasaservice". An unknown stored string fails
    // decoding with the lookup error's message.
    Meta.StringMeta.tiemap(withNameInsensitiveEither(_).left.map(_.getMessage))(_.entryName.toLowerCase)
}
