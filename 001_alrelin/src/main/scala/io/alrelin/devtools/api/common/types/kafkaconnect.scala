/*
 * Defines validated zio-prelude subtypes for Kafka Connect values: connector names and connector
 * class names must be non-empty strings, and task ids non-negative integers. As subtypes,
 * validated values still pass wherever the base String or Int is expected, and each also mixes in
 * Tapir codec support.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions._
import sttp.tapir.codec.zio.prelude.newtype.TapirNewtypeSupport
import zio.prelude._

object kafkaconnect {

  object ConnectorName extends Subtype[String] with UnsafeSub[String] with TapirNewtypeSupport[String] with ExtendedSub[String] { self =>
    /**
     * Only the empty string is rejected; whitespace-only names pass.
     */
    override def assertion: Assertion[String] = zio.prelude.Assertion.notEqualTo("")
  }
  /**
   * Lets signatures write ConnectorName instead of ConnectorName.Type.
   */
  type ConnectorName = ConnectorName.Type
  object ConnectorClassName extends Subtype[String] with UnsafeSub[String] with TapirNewtypeSupport[String] with ExtendedSub[String] { self =>
    /**
     * Same rule as ConnectorName, so a whitespace-only class name such as " " is accepted.
     */
    override def assertion: Assertion[String] = zio.prelude.Assertion.notEqualTo("")
  }
  object TaskId extends Subtype[Int] with UnsafeSub[Int] with TapirNewtypeSupport[Int] with ExtendedSub[Int] { self =>
    /**
     * Task ids start at 0; negative values are rejected.
     */
    override def assertion: Assertion[Int] = zio.prelude.Assertion.greaterThanOrEqualTo(0)
  }
}
