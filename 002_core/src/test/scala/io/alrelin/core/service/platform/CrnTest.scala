/*
 * Checks that every kind of resource the parser handles can be written as a CRN string and read
 * back unchanged, and likewise through its JSON form. It also checks that malformed or unknown
 * CRNs parse to `None`, and that decoding one from JSON fails with a clear message.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.values.Email
import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.util.UUID

class CrnTest {
  /**
   * A fixed UUID keeps the expected Kafka Connect CRN the same on every run.
   */
  private val connectId = UUID.fromString("6f1c2a0e-8a3b-4c55-9d7e-0b8a4f2e1c3d")

  @Test def everyParsableResourceRoundTripsThroughItsCrnAndJson(): Unit = {
    // Each scoped resource appears both with and without a cluster id, and Kafka Connect appears
    // under all three of its namespaces.
    val resources: List[Resource] = List(
      Resource.User.make(Email.wrap("Alice@Example.com")),
      Resource.Group("team"),
      Resource.Env("prod"),
      Resource.Platform,
      Resource.Rbac,
      Resource.GovernanceApplication("shop"),
      Resource.GovernanceApplicationInstance("prod", "shop"),
      Resource.Cluster("c1"),
      Resource.Topic("orders", Some("c1")),
      Resource.Topic("orders", None),
      Resource.ConsumerGroup("billing/v2", Some("c1")),
      Resource.ConsumerGroup("billing", None),
      Resource.Subject("orders-value", Some("c1")),
      Resource.Subject("orders-value", None),
      Resource.KsqlDB("ksql", Some("c1")),
      Resource.KsqlDB("ksql", None),
      Resource.KafkaConnect(Resource.KafkaConnectNamespace.Root, "sink"),
      Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterId("c1"), "sink"),
      Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterIdAndConnectId("c1", connectId), "sink")
    )
    resources.foreach { resource =>
      // The CRN is also the assertion message, so a failing case shows the string that did not
      // round-trip.
      assertEquals(Some(resource), CRN.parse(resource.toCRN), resource.toCRN)
      // JSON carries the resource as its CRN, so this checks the codec on top of the parser.
      assertEquals(Right(resource), decode[Resource](resource.asJson.noSpaces))
    }
    // The user part is lowercased in the CRN, so the mixed-case email round-trips only after
    // `make` normalizes it.
    assertEquals("platform:/user/alice@example.com", Resource.User.make(Email.wrap("Alice@Example.com")).toCRN)
    // A Connect instance under a cluster reads as
    // "kafka:/cluster/<cluster>/connect/<uuid>/<name>".
    assertEquals(s"kafka:/cluster/c1/connect/$connectId/sink", resources.last.toCRN)
  }

  @Test def malformedCrnsAreRejected(): Unit = {
    // Rejected cases: empty text, a missing or empty path, an extra segment after a topic, a
    // connect id that is not a full UUID, and the unknown `s3` and `token` forms.
    List("", "platform:", "platform:/user/", "kafka:/cluster/c1/topic/a/b", "kafka:/cluster/c1/connect/not-a-uuid/sink", "kafka:/cluster/kc-9/connect/1-2-3-4-5/s3-sink", "s3:/bucket", "platform:/token/t1")
      .foreach(crn => assertEquals(None, CRN.parse(crn), crn))
    // The JSON decoder reports a CRN it cannot parse with the text "Can't decode CRN".
    assertTrue(decode[Resource]("\"kafka:/cluster\"").left.exists(_.getMessage.contains("Can't decode CRN")))
  }
}
