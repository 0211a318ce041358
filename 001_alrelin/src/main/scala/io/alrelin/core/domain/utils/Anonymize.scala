package io.alrelin.core.domain.utils

object Anonymize {
  def anonymize(value: String) = {
    // Local addresses are kept whole; others become their first 10 chars plus "...", e.g.
    // "kafka-prod-1:9092" gives "kafka-prod...".
    if (!value.startsWith("localhost:") && !value.startsWith("127.0.0.1:")) {
      value.slice(0, 10) + "..."
    } else {
      value
    }
  }
}
