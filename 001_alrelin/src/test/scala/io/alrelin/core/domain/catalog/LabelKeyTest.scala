/*
 * Checks how label keys are parsed. A key in the built-in "alrelin.io/" namespace must name a
 * known AlrelinLabel, and any other key becomes a user-defined label. It also tests the filters
 * that split a label map, and the circe codecs for maps keyed by LabelKey or UserDefinedLabelKey.
 */
package io.alrelin.core.domain.catalog

import io.alrelin.core.domain.selfserve.CommonTapirSchemaAndCirceCodec.given
import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class LabelKeyTest {
  @Test def extractLabelKeyRecognisesBuiltInLabels(): Unit = {
    // Every built-in label's string form parses back to that same label.
    AlrelinLabel.values.foreach(label => assertEquals(Right(label.label), LabelKey.extractLabelKey(label.label.toString)))
    assertEquals(Right(AlrelinLabel.`Description.Editable`.label), LabelKey.extractLabelKey("alrelin.io/Description.Editable"))
    assertEquals(Right(UserDefinedLabelKey("team")), LabelKey.extractLabelKey("team"))
    // An unknown name in the built-in namespace is an error, not a user label.
    assertTrue(LabelKey.extractLabelKey("alrelin.io/Unknown").isLeft)
  }

  @Test def labelFilters(): Unit = {
    val labels: Map[LabelKey, String] = Map(
      UserDefinedLabelKey("team")         -> "a",
      AlrelinLabel.Application.label      -> "app",
      AlrelinLabel.AutoRestartEnabled.label -> "true"
    )
    assertEquals(Map(UserDefinedLabelKey("team") -> "a"), LabelKey.userLabels(labels))
    assertEquals(Map(AlrelinLabel.Application.label -> "app", AlrelinLabel.AutoRestartEnabled.label -> "true"), LabelKey.alrelinLabels(labels))
    // editableLabels keeps the user label and AutoRestartEnabled but drops Application, so not
    // every built-in label is editable.
    assertEquals(labels - AlrelinLabel.Application.label, LabelKey.editableLabels(labels))
  }

  @Test def labelMapCodecs(): Unit = {
    val json   = """{"team":"a","alrelin.io/AutoRestartFrequency":"60"}"""
    val labels = decode[Map[LabelKey, String]](json)
    assertEquals(Right(Map(UserDefinedLabelKey("team") -> "a", AlrelinLabel.AutoRestartFrequency.label -> "60")), labels)
    // Re-encoding the decoded map gives the input JSON back, so keys are written in their string
    // form.
    assertEquals(decode[io.circe.Json](json), labels.map(_.asJson))
    // A map with an unknown built-in key fails as a whole instead of skipping that entry.
    assertTrue(decode[Map[LabelKey, String]]("""{"alrelin.io/Nope":"x"}""").isLeft)
    // Keys in the built-in namespace are never user labels
    assertTrue(decode[Map[UserDefinedLabelKey, String]]("""{"alrelin.io/Description":"x"}""").isLeft)
    assertEquals(Right(Map(UserDefinedLabelKey("team") -> "a")), decode[Map[UserDefinedLabelKey, String]]("""{"team":"a"}"""))
  }
}
