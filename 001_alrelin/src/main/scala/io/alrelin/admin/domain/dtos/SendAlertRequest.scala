/*
 * Holds an alert request: the target organization, an optional medium override, an optional
 * channel id and hook URL, a required template name, and string key-value substitutions.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.admin.domain.models.alerting.Medium
import io.alrelin.core.domain.organization.OrganizationId

final case class SendAlertRequest(
                                   organizationId: OrganizationId,
                                   mediumOverride: Option[Medium],
                                   channelId: Option[String],
                                   hookUrl: Option[String],
                                   templateName: String,
                                   substitutions: Substitutions
                                 )
/**
 * Wraps the substitution pairs in their own type; keys and values are unchecked strings.
 */
final case class Substitutions(values: Map[String, String])
object Substitutions {
  /**
   * Use for requests that carry no substitutions.
   */
  val empty: Substitutions = Substitutions(Map.empty)
}
