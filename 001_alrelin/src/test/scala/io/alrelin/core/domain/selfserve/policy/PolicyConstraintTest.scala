/*
 * Checks that a policy constraint reads a value from a JSON document by a dotted path and reports
 * each mismatch as a readable message. The shared topic document backs every test that uses
 * `messages`. The tests cover the four constraint kinds passing and failing, then missing or
 * wrongly typed values. The last test calls the `Validator` steps that constraints are built from
 * directly: `field` finds the value and `asNumber` or `asString` reads it, and each failure
 * carries a code.
 */
package io.alrelin.core.domain.selfserve.policy

import io.alrelin.core.domain.selfserve.policy.PolicyConstraint.*
import io.circe.parser.parse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PolicyConstraintTest {
  /**
   * `configs` holds both a nested `cleanup` object and a literal `cleanup.policy` key. The path
   * `spec.configs.cleanup.policy` must therefore reach the dotted key ("delete") rather than look
   * for `policy` inside the nested object. The integer partitions and the string retention let the
   * tests check how numbers are read.
   */
  private val topic = parse("""{
    "metadata": {"name": "click.orders", "labels": {"criticality": "C1"}},
    "spec": {"partitions": 3, "configs": {"cleanup": {"x": 1}, "cleanup.policy": "delete", "retention.ms": "60000"}}
  }""").toOption.get

  /**
   * Keeps only the message text of each error, so a failure compares as a plain list of strings
   * and success stays `Right(())`.
   */
  private def messages(c: PolicyConstraint) = c.validate(topic).left.map(_.map(_.message).toList)

  @Test def constraintsValidateATopicAndReportEachError(): Unit = {
    assertEquals(Right(()), messages(Range("spec.partitions", true, 1, 10)))
    assertEquals(Right(()), messages(OneOf("metadata.labels.criticality", true, List("C0", "C1"))))
    assertEquals(Right(()), messages(NoneOf("spec.configs.cleanup.policy", true, List("compact"))))
    // The pattern has to cover the whole name, as the failing `Match("click")` further down shows.
    assertEquals(Right(()), messages(Match("metadata.name", true, "click\\.[a-z]+")))
    // A number given as a string, under a dotted key
    assertEquals(Right(()), messages(Range("spec.configs.retention.ms", true, 1000, 604800000)))

    // 3 is below the lower bound 5, so the check fails and the message quotes the value it found.
    assertEquals(Left(List("At `spec.partitions` got \"3\" expecting Range(5 to 10)")), messages(Range("spec.partitions", true, 5, 10)))
    assertEquals(
      Left(List("At `metadata.labels.criticality` got \"C1\" expecting OneOf(\"C0\", \"C2\")")),
      messages(OneOf("metadata.labels.criticality", true, List("C0", "C2")))
    )
    assertEquals(
      Left(List("At `spec.configs.cleanup.policy` got \"delete\" expecting NoneOf(\"delete\")")),
      messages(NoneOf("spec.configs.cleanup.policy", true, List("delete")))
    )
    // "click" is a prefix of "click.orders" but not the whole name, so the match fails.
    assertEquals(Left(List("At `metadata.name` got \"click.orders\" expecting Match(\"click\")")), messages(Match("metadata.name", true, "click")))
  }

  @Test def missingValuesAndWrongTypes(): Unit = {
    // A required path with no value is reported as `got null`.
    assertEquals(Left(List("At `spec.replicas` got null expecting Range(1, 3)")), messages(Range("spec.replicas", true, 1, 3)))
    // The same missing value passes once the constraint is not required.
    assertEquals(Right(()), messages(Range("spec.replicas", false, 1, 3)))
    // A string where a number is expected is reported with its JSON text, quotes included.
    assertEquals(
      Left(List("At `metadata.name` got \"\"click.orders\"\" expecting a number representing Range(1, 3)")),
      messages(Range("metadata.name", true, 1, 3))
    )
    // An object where a string is expected is printed as compact JSON inside the message.
    assertEquals(
      Left(List("At `spec.configs` got \"{\"cleanup\":{\"x\":1},\"cleanup.policy\":\"delete\",\"retention.ms\":\"60000\"}\" expecting a string representing OneOf(a)")),
      messages(OneOf("spec.configs", true, List("a")))
    )
    // An integer is read as text by asString
    assertEquals(Right(()), messages(OneOf("spec.partitions", true, List("3"))))
  }

  @Test def validatorCombinatorsAsPolicyValidatorUsesThem(): Unit = {
    val json = parse("""{"a": {"b.c": null, "d": 1.5}}""").toOption.get
    def check(path: String, required: Boolean) =
      // Chains the two steps and keeps only the code of the first error.
      Validator.field(path, required, json.hcursor, "x").flatMap(Validator.asNumber("x")).result.left.map(_.head.code)
    // An explicit JSON null counts as missing, so a required field fails with
    // `constraint.required`.
    assertEquals(Left("constraint.required"), check("a.b.c", true))
    // When the field is not required, the null is skipped and `asNumber` never reports an error.
    assertEquals(Right(()), check("a.b.c", false))
    // The fractional 1.5 is not accepted as a number here.
    assertEquals(Left("constraint.number"), check("a.d", true))
    // Unlike the integer 3 earlier, 1.5 is not accepted as text either.
    assertEquals(Left("constraint.string"), Validator.field("a.d", true, json.hcursor, "x").flatMap(Validator.asString("x")).result.left.map(_.head.code))
  }
}
