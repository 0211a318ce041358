/*
 * Checks that admin models, requests and enums encode to fixed JSON and decode back from it. It
 * checks that the read and written helpers map enum values to and from stored forms, and that
 * ModifyOrKeepPrevious maps and traverses only its Modify case.
 */
package io.alrelin.admin.domain

import io.alrelin.admin.domain.dtos.{CreateInvitationRequest, CreateOrganizationRequest}
import io.alrelin.admin.domain.models.*
import io.alrelin.admin.domain.models.NumberOfClusters.NumberOfClusters
import io.alrelin.admin.domain.dtos.UpdateKafkaClusterRequest
import io.alrelin.admin.domain.models.alerting.{Medium, MediumConfig, SlackConfig, TeamsConfig}
import io.alrelin.primitives.types.Url
import eu.timepit.refined.refineV
import eu.timepit.refined.string.Url as StringUrl
import io.alrelin.audit.v3.syntax.*
import io.alrelin.core.domain.values.Email
import io.alrelin.core.domain.organization.{OrganizationId, OrganizationSlug}
import io.alrelin.core.domain.selfserve.SelfServeResourcesTest.{read, written}
import io.alrelin.libs.primitives.prelude.types.UserId
import doobie.util.invariant.InvalidValue
import io.circe.parser.{decode, parse}
import io.circe.syntax.*
import io.circe.{Decoder, Encoder, Json}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant

class AdminModelsTest {
  /**
   * Compares parsed JSON, not text, so spacing and line breaks in the expected string don't
   * matter. It then decodes the original text and checks that the result equals the value.
   */
  private def roundTrip[A: Encoder: Decoder](a: A, json: String): Unit = {
    assertEquals(io.circe.parser.parse(json), Right(a.asJson))
    assertEquals(Right(a), decode[A](json))
  }

  @Test def adminModelAndRequestCodecs(): Unit = {
    // The expected JSON shows Instant fields written as epoch milliseconds, here 1700000000123.
    val at = Instant.ofEpochMilli(1700000000123L)
    roundTrip(
      Organization(OrganizationId(3), "acme", "Acme", at, at),
      """{"id":3,"slug":"acme","name":"Acme","createdAt":1700000000123,"updatedAt":1700000000123}"""
    )
    // A None description is written as an explicit null, not left out.
    roundTrip(
      Group(5, "Ops", None, "ops", OrganizationId(3), at, at, List("ldap-ops"), isAdmin = true),
      """{"id":5,"name":"Ops","description":null,"slug":"ops","organizationId":3,"createdAt":1700000000123,
        "updatedAt":1700000000123,"externalGroups":["ldap-ops"],"isAdmin":true}"""
    )
    roundTrip(CreateInvitationRequest(1, OrganizationId(3), "a@b.io"), """{"fromUserId":1,"organizationId":3,"toEmail":"a@b.io"}""")
    roundTrip(CreateOrganizationRequest("acme", "Acme", UserId(9)), """{"slug":"acme","name":"Acme","createdBy":9}""")
    assertEquals(
      Right(io.alrelin.governance.models.Organization(OrganizationId(3), OrganizationSlug("acme"))),
      decode[io.alrelin.governance.models.Organization]("""{"id":3,"slug":"acme"}""")
    )
    // NumberOfClusters is written as a bare number, not wrapped in an object.
    roundTrip(NumberOfClusters(4), "4")

    val user = User(UserId(9), Some("Ada"), None, "Ada L", Email("ada@acme.io"), None, at, at, Some(AccessLevel.Admin), None, None, false, None, None)
    // The audit payload leaves out the password hash and contact fields
    assertEquals(parse("""{"metadata":{"name":"ada@acme.io"},"spec":{"firstName":"Ada","lastName":null}}"""), Right(user.asMetadataAndSpecJson))
  }

  @Test def alertingMediumConfigs(): Unit = {
    // refineV returns an Either; toOption.get unwraps the URL and would throw if refinement
    // failed.
    val teams = TeamsConfig(Url(refineV[StringUrl]("https://hooks.example.com/x").toOption.get))
    // Typing the value as MediumConfig selects the sum-type codec, which wraps each case in an
    // object keyed by its class name.
    roundTrip[MediumConfig](SlackConfig("xoxb"), """{"SlackConfig":{"token":"xoxb"}}""")
    roundTrip[MediumConfig](teams, """{"TeamsConfig":{"hookUrl":"https://hooks.example.com/x"}}""")
    assertEquals(Medium.Teams, teams.medium)
    // The hook URL is refined, so text that is not a URL makes decoding fail.
    assertTrue(decode[MediumConfig]("""{"TeamsConfig":{"hookUrl":"not a url"}}""").isLeft)
  }

  @Test def modifyOrKeepPrevious(): Unit = {
    import UpdateKafkaClusterRequest.ModifyOrKeepPrevious
    import UpdateKafkaClusterRequest.ModifyOrKeepPrevious.*
    val keep: ModifyOrKeepPrevious[Int] = KeepPrevious
    assertEquals(Modify(2), Modify(1).map(_ + 1))
    // map leaves KeepPrevious as it is.
    assertEquals(KeepPrevious, keep.map(_ + 1))
    val forEach = zio.prelude.ForEach[ModifyOrKeepPrevious]
    // forEach runs the Option-returning function on the Modify value. Some("1") rebuilds
    // Modify("1"), while None from the function makes the whole result None.
    assertEquals(Some(Modify("1")), forEach.forEach(Modify(1))(i => Option(i.toString)))
    assertEquals(None, forEach.forEach(Modify(1))(_ => Option.empty[String]))
    // KeepPrevious never calls the function
    assertEquals(Some(KeepPrevious), forEach.forEach(keep)(_ => Option.empty[String]))
  }

  @Test def adminEnumCodecs(): Unit = {
    // AccessLevel is stored as a number: TechnicalManager is 2 and Admin is 3. The JSON decoder
    // rejects 9, and reading 9 through read throws doobie's InvalidValue.
    roundTrip[AccessLevel](AccessLevel.TechnicalManager, "2")
    assertTrue(decode[AccessLevel]("9").isLeft)
    assertEquals(AccessLevel.Admin, read[AccessLevel](3))
    assertThrows(classOf[InvalidValue[?, ?]], () => read[AccessLevel](9))

    // Theme is lowercase in JSON. Reading "LIGHT" gives Light, and writing System gives "system".
    roundTrip[Theme](Theme.Dark, "\"dark\"")
    assertEquals(Theme.Light, read[Theme]("LIGHT"))
    assertEquals("system", written[Theme](Theme.System).toString)

    roundTrip[CreateResult](CreateResult.AlreadyExist, "\"AlreadyExist\"")
    // An unknown string fails with a message that lists the allowed members.
    assertEquals(Left("created isn't a member of Created, AlreadyExist"), Decoder[CreateResult].decodeJson(Json.fromString("created")).left.map(_.message))
    roundTrip[UpsertResult](UpsertResult.NotChanged, "\"NotChanged\"")

    roundTrip[CurrencyCode](CurrencyCode.Usd, "\"USD\"")
    // CurrencyCode and BillingPeriodUnit each have two JSON shapes. roundTrip sees a plain string
    // such as "USD" or "year". The companion codec or encoder writes an object keyed by the case
    // name with an empty body.
    assertEquals(Json.obj("Eur" -> Json.obj()), CurrencyCode.codec(CurrencyCode.Eur))
    roundTrip[BillingPeriodUnit](BillingPeriodUnit.Year, "\"year\"")
    assertEquals(Right(BillingPeriodUnit.Month), BillingPeriodUnit.codec.decodeJson(Json.obj("Month" -> Json.obj())))
    assertEquals(Json.obj("Year" -> Json.obj()), BillingPeriodUnit.encoder(BillingPeriodUnit.Year))

    // Medium follows the same pattern as Theme: lowercase in JSON, uppercase when read, lowercase
    // when written.
    roundTrip[Medium](Medium.Teams, "\"teams\"")
    assertEquals(Medium.Slack, read[Medium]("SLACK"))
    assertEquals("slack", written[Medium](Medium.Slack).toString)
  }
}
