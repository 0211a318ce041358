/*
 * Declares MetricName, a String subtype checked against a pattern.
 */
package io.alrelin

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object metrics {

  object MetricName extends Subtype[String] with ExtendedSub[String] {
    /**
     * Only lowercase letters, digits and underscores match: "req_count_2" passes, while "" and
     * "Req-Count" fail.
     */
    override inline def assertion: Assertion[String] = Assertion.matches("[a-z0-9_]+")
  }
  type MetricName = MetricName.Type

}
