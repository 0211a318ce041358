package io.alrelin.common.circe

import io.circe.Printer
import sttp.tapir.json.circe.TapirJsonCirce

/**
 * Tapir JSON bodies built through this object print with no whitespace.
 */
object CdkCirceTapir extends TapirJsonCirce {

  // null values are dropped from the printed JSON
  override def jsonPrinter: Printer =
    Printer.noSpaces.copy(dropNullValues = true)
}
