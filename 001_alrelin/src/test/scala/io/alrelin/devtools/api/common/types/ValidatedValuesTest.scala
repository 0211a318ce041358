/*
 * Checks the validated value types used by the API. Each type's smart constructor accepts or
 * rejects raw input, and the circe, tapir and caliban instances built on those types refuse the
 * same bad values. The later tests cover the shared caliban argument builders, the hash and
 * disk-usage sum helpers, and the JSON codecs of the primitive types.
 */
package io.alrelin.devtools.api.common.types

import caliban.InputValue
import caliban.Value.IntValue.{IntNumber, LongNumber}
import caliban.Value.StringValue
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectSlug, KafkaConnectUrl}
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.common.types.common.Port
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaId
import io.alrelin.primitives.types
import io.alrelin.primitives.types.circe.*
import io.circe.parser.decode
import io.circe.syntax.*
import io.circe.{Json, JsonObject}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import sttp.tapir.CodecFormat.TextPlain
import zio.prelude.newtypes.Sum
import zio.prelude.{NonEmptyList, NonEmptySet}

import java.time.ZoneId

class ValidatedValuesTest {

  @Test
  def newtypeAssertionsAndTheirInstances(): Unit = {
    assertTrue(TopicName.make("orders_v1.eu-west").toOption.isDefined)
    // Each of these names is rejected, including the empty one; the name itself is the assertion
    // message.
    List(".", "..", "a b", "").foreach(name => assertTrue(TopicName.make(name).toOption.isEmpty, name))
    assertTrue(TopicNamePattern.make("orders.*").toOption.isDefined)
    // `parse` reads the text and validates it in one step; a non-digit gives the message below,
    // and a value over 65535 is refused.
    assertEquals(Right(Port.unsafe(8080)), Port.parse("8080").toEither)
    assertEquals(Left("Invalid port value: 8o"), Port.parse("8o").toEither.left.map(_.head))
    assertTrue(Port.parse("65536").toOption.isEmpty)
    // Schema ids start at 1; 0 is refused.
    assertEquals((None, true), (SchemaId.make(0).toOption, SchemaId.make(1).toOption.isDefined))
    // Resource names allow lowercase letters, digits, dash, underscore and dot, but not uppercase.
    assertEquals((true, false), (ResourceName.make("my-app_1.x").toOption.isDefined, ResourceName.make("MyApp").toOption.isDefined))
    val claim = Email("Ada@Example.com").generateUserIdClaim("FP-1")
    // The claim is pinned to a fixed digest, so any change in how the email and the second
    // argument are combined fails this check.
    assertEquals("a141cad589c67051831336b67fd6fb400cf25aab857ce03c3ff23f0fad569232", claim)

    // circe, tapir and caliban instances check the assertion too
    assertEquals(Right(TopicName.unsafe("orders")), decode[TopicName]("\"orders\""))
    assertTrue(decode[TopicName]("\"..\"").isLeft)
    // `unsafe` skips the check, so this shows the tapir schema still flags the invalid value
    // during validation.
    assertFalse(TopicName.tapirSchema(using sttp.tapir.Schema.schemaForString).applyValidation(TopicName.unsafe("..")).isEmpty)
    assertEquals(Left("Can't build a TopicName from input a b"), TopicName.argBuilder.build(StringValue("a b")).left.map(_.msg))
    // A partition count of 0 fails schema validation.
    assertTrue(PartitionsCount.schema.applyValidation(PartitionsCount.unsafe(0)).nonEmpty)
    assertTrue(ResourceName.tapirCodec.decode("Bad Name").isInstanceOf[sttp.tapir.DecodeResult.Failure])
    assertTrue(summon[sttp.tapir.Codec[String, KafkaConnectSlug, TextPlain]].decode("").isInstanceOf[sttp.tapir.DecodeResult.Failure])
    // The caliban type is published under the name `SchemaId`.
    assertEquals(Some("SchemaId"), SchemaId.schema.toType_().name)
    assertEquals(Right("http://connect:8083"), KafkaConnectUrl.codec.decodeJson(Json.fromString("http://connect:8083")).map(_.value))
    assertTrue(KafkaConnectUrl.codec.decodeJson(Json.fromString("not a url")).isLeft)
  }

  @Test
  def commonCalibanArgumentBuilders(): Unit = {
    // A duration argument is read as milliseconds from either integer form, 0 included.
    assertEquals(Right(zio.Duration.fromMillis(1500)), durationArgBuilder.build(LongNumber(1500)))
    assertEquals(Right(zio.Duration.Zero), durationArgBuilder.build(IntNumber(0)))
    // A negative count is refused.
    assertTrue(durationArgBuilder.build(LongNumber(-1)).isLeft)
    // Bytes take values from -128 to 127, whether given as an Int or a Long; 200 is out of range.
    assertEquals(Right(127.toByte), byteArgBuilder.build(IntNumber(127)))
    assertEquals(Right(-128.toByte), byteArgBuilder.build(LongNumber(-128)))
    assertTrue(byteArgBuilder.build(IntNumber(200)).isLeft)
    assertEquals(Right(NonEmptyList(1, 2)), nelArgBuilder[Int].build(InputValue.ListValue(List(IntNumber(1), IntNumber(2)))))
    // An empty list cannot become a NonEmptyList, and the error names the element type.
    assertEquals(Left("Can't build a NonEmptyList[Int] from an empty list"), nelArgBuilder[Int].build(InputValue.ListValue(Nil)).left.map(_.msg))
    // Duplicates collapse, so [1, 1, 2] becomes {1, 2}.
    assertEquals(Right(NonEmptySet(1, 2)), nesArgBuilder[Int].build(InputValue.ListValue(List(IntNumber(1), IntNumber(1), IntNumber(2)))))
    assertTrue(nesArgBuilder[Int].build(InputValue.ListValue(Nil)).isLeft)
    // A JSON object arrives as a string holding its JSON text.
    assertEquals(Right(JsonObject("a" -> 1.asJson)), jsonObjectArgBuilder.build(StringValue("""{"a":1}""")))
    // A JSON array is refused.
    assertTrue(jsonObjectArgBuilder.build(StringValue("[1]")).isLeft)
    // A GraphQL object value is refused as well, so only the string form is read.
    assertTrue(jsonObjectArgBuilder.build(InputValue.ObjectValue(Map("a" -> IntNumber(1)))).isLeft)
    assertEquals(Right(ZoneId.of("Europe/Paris")), zoneIdArgBuilder.build(StringValue("Europe/Paris")))
    // An unknown zone is refused, and the error keeps the underlying exception.
    assertTrue(zoneIdArgBuilder.build(StringValue("Nowhere/Atlantis")).left.exists(_.innerThrowable.isDefined))
    assertTrue(nonEmptyStringArgBuilder.build(StringValue("")).isLeft)
  }

  @Test
  def hashesSumsAndPrimitiveCodecs(): Unit = {
    val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad" // SHA-256 of "abc"
    // `hash` and `hashRefined` give the same digest for the same text.
    assertEquals(abc, SegmentHash.hash("abc"))
    assertEquals(abc, SegmentHash.hashRefined(NonEmptyString.unsafeFrom("abc")))
    val sum = DiskUsage.DiskUsageSumCommutativeIdentity
    // Each amount is wrapped in `Sum` and folded from the identity, so 2 + 3 + 5 gives 10.
    val total = List(2, 3, 5).map(n => Sum(DiskUsage.unsafe(BigInt(n)))).foldLeft(sum.identity)(sum.combine(_, _))
    assertEquals(BigInt(10), Sum.unwrap(total))
    assertEquals(BigInt(0), Sum.unwrap(sum.identity))

    // Hex digits in any case decode, and the color is written back in lowercase.
    assertEquals(Right("#1a2b3c"), decode[types.Color]("\"#1A2b3C\"").map(_.toHexString))
    // Each channel is written as two hex digits, so 10, 11, 12 give "#0a0b0c".
    assertEquals(Json.fromString("#0a0b0c"), types.Color(10, 11, 12).asJson)
    assertEquals(Left("a number is not a valid color"), decode[types.Color]("1").left.map(_.asInstanceOf[io.circe.DecodingFailure].message))
    assertEquals(Left("red is not a valid color"), decode[types.Color]("\"red\"").left.map(_.asInstanceOf[io.circe.DecodingFailure].message))
    // 65535 is the highest port accepted; 65536 and -1 are both refused.
    assertEquals(Right(65535), decode[types.Port]("65535").map(_.value.value))
    assertTrue(decode[types.Port]("65536").isLeft && decode[types.Port]("-1").isLeft)
    assertTrue(decode[types.ClusterVersion]("\"\"").isLeft)
    assertEquals(Json.fromString("3.7"), decode[types.ClusterVersion]("\"3.7\"").toOption.get.asJson)
    assertTrue(decode[types.Url]("\"https://example.com\"").isRight && decode[types.Url]("\"nope\"").isLeft)
    assertEquals(Right("[a-z]+"), decode[types.Regex]("\"[a-z]+\"").map(_.regex.value))
    assertTrue(decode[types.Username]("\"\"").isLeft)
    // The count is encoded as is, even when negative.
    assertEquals(Json.fromInt(-3), types.AclTopicCount(-3).asJson)
  }
}
