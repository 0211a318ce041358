/*
 * Defines a zio-prelude Subtype of Int for a cluster count, so values stay usable wherever an Int
 * is expected.
 */
package io.alrelin.admin.domain.models

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.circe._
import io.alrelin.common.circe._
import zio.prelude.Subtype

object NumberOfClusters {
  object NumberOfClusters extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * The circe codec is obtained by wrapping the standard Int codec.
     */
    implicit val codec: Codec[NumberOfClusters] = wrapAll(Codec[Int])
  }
  type NumberOfClusters = NumberOfClusters.Type
}
