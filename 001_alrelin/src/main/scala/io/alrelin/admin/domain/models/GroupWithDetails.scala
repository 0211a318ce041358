/*
 * Pairs a group with its member count as a single value.
 */
package io.alrelin.admin.domain.models

final case class GroupWithDetails(
    group: Group,
    numberOfMembers: Int
)
