/*
 * Models an admin-side user account and connects it to the v3 audit log. The companion supplies an
 * instance that turns a user into an encodable metadata/spec pair, plus an instance that tags
 * audit entries as the User resource type.
 */
package io.alrelin.admin.domain.models

import io.circe.Encoder
import io.alrelin.audit.v3.{AuditLogResourceResolver, AuditLogResourceType, ToMetadataAndSpec}
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword
import io.alrelin.libs.primitives.prelude.types.UserId

import java.time.Instant

final case class User(
    id: UserId,
    firstName: Option[String],
    lastName: Option[String],
    fullName: String,
    email: Email,
    pictureUrl: Option[String],
    created: Instant,
    modified: Instant,
    roleId: Option[AccessLevel],
    phoneNumber: Option[String],
    country: Option[String],
    marketingOptIn: Boolean,
    password: Option[HashedPassword],
    lastLoginDate: Option[Instant],
)

object User {
  /**
   * The derived Encoder writes the email under the JSON key "name".
   */
  final private[User] case class Metadata(name: Email) derives Encoder

  final private[User] case class Spec(firstName: Option[String], lastName: Option[String]) derives Encoder

  /**
   * Only the email and the two name fields reach the audit entry; the password hash, phone number
   * and login dates are not included.
   */
  given ToMetadataAndSpec[User] = ToMetadataAndSpec.instance { user =>
    (Metadata(user.email), Spec(user.firstName, user.lastName))
  }
  given AuditLogResourceResolver[User] = AuditLogResourceResolver.instance(AuditLogResourceType.User)
}

final case class UserWithExternalMapping(user: User, externalMapping: Boolean)
