/*
 * Defines a zio-prelude Subtype of Int for a user count, with no JSON codec declared here.
 */
package io.alrelin.admin.domain.models

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object NumberOfUsers {
  object NumberOfUsers extends Subtype[Int] with ExtendedSub[Int]
  type NumberOfUsers = NumberOfUsers.Type
}
