package io.alrelin.admin.domain.dtos

import io.alrelin.admin.domain.models.AccessLevel
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.HashedPassword

/**
 * Only email and marketingOptIn are not Options. password is typed HashedPassword, so plain text
 * cannot be passed in.
 */
final case class CreateUserRequest(
                                    firstName: Option[String],
                                    lastName: Option[String],
                                    fullName: Option[String],
                                    email: Email,
                                    password: Option[HashedPassword],
                                    pictureUrl: Option[String],
                                    roleId: Option[AccessLevel],
                                    phoneNumber: Option[String],
                                    country: Option[String],
                                    marketingOptIn: Boolean,
                                  )
