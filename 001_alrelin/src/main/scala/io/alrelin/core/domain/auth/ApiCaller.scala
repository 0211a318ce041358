/*
 * Models who is making an API call: a signed-in user or one of two kinds of token, each tied to an
 * organization. All callers share one view: organization, optional application instance, the email
 * written to audit logs and the client IP. The IP is attached after construction through withIp,
 * which rebuilds the concrete case class.
 */
package io.alrelin.core.domain.auth

import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.libs.primitives.prelude.types.UserId
import java.time.Instant
import java.util.UUID

sealed trait ApiCaller {
  import ApiCaller._

  def organizationId: OrganizationId
  def appInstanceIfAny: Option[ResourceName]
  def auditLogEmail: Email
  def ip: Option[String]

  /**
   * Returns a copy of the same concrete case class with only ip replaced. Because ApiCaller and
   * Token are sealed, a new subtype without a branch here makes the compiler warn that the match
   * is not exhaustive.
   */
  def withIp(ip: Option[String]): ApiCaller = this match {
    case u: User                     => u.copy(ip = ip)
    case t: Token.ApplicationInstanceToken => t.copy(ip = ip)
    case t: Token.AdminToken               => t.copy(ip = ip)
  }
}

object ApiCaller {
  /**
   * When organizationId is omitted, the user falls back to OrganizationId.defaultOrg.
   */
  final case class User(
      userEmail: Email,
      organizationId: OrganizationId = OrganizationId.defaultOrg,
      ip: Option[String] = None
  ) extends ApiCaller {
    override val auditLogEmail: Email                   = userEmail
    override val appInstanceIfAny: Option[ResourceName] = None
  }

  sealed trait Token                       extends ApiCaller {
    def id: UUID
    def tokenHash: String
    def organizationId: OrganizationId
    def name: String
    def lastTimeUsed: Option[Instant]
    def createdAt: Instant
    def createdBy: Option[UserId]
    def createdByEmail: Option[Email]
    // Falls back to the token name when no creator email is known
    override val auditLogEmail: Email = createdByEmail.getOrElse(Email(name))
  }
  object Token {
    final case class ApplicationInstanceToken(
        id: UUID,
        organizationId: OrganizationId,
        applicationInstanceName: ResourceName,
        name: String,
        tokenHash: String,
        lastTimeUsed: Option[Instant],
        createdBy: Option[UserId],
        createdByEmail: Option[Email],
        createdAt: Instant,
        ip: Option[String] = None
    ) extends Token {

      /**
       * This is the only caller kind that names an application instance; users and admin tokens
       * report None.
       */
      override val appInstanceIfAny: Option[ResourceName] = Some(applicationInstanceName)
    }
    final case class AdminToken(
        id: UUID,
        organizationId: OrganizationId,
        name: String,
        tokenHash: String,
        lastTimeUsed: Option[Instant],
        createdBy: Option[UserId],
        createdByEmail: Option[Email],
        createdAt: Instant,
        ip: Option[String] = None
    ) extends Token {
      override val appInstanceIfAny: Option[ResourceName] = None
    }
  }
}
