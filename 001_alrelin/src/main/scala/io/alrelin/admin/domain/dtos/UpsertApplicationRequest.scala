/*
 * Immutable record of the fields an application request carries, where only the description may be
 * absent.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.values.ResourceName

/**
 * Case-class equality compares all four fields.
 */
final case class UpsertApplicationRequest(
                                           name: ResourceName,
                                           title: String,
                                           description: Option[String],
                                           ownerId: Int
                                         )
