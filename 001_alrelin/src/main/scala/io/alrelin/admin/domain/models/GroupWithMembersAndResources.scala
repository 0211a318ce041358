/*
 * Bundles one group with its direct member emails, members reached through external groups, and
 * the role set granted on each resource.
 */
package io.alrelin.admin.domain.models

import io.alrelin.core.domain.permissions.RoleId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.Resource.SealedResource

final case class GroupWithMembersAndResources(
    group: Group,
    members: List[Email],
    membersFromExternalGroups: List[Email],
    resources: Map[SealedResource, Set[RoleId]]
)
