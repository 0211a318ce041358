/*
 * Checks that ids derived from names are stable version-5 UUIDs, and that property and header text
 * parses into the expected maps. It also covers anonymizing bootstrap servers and checks that
 * randomly generated cluster slugs pass validation.
 */
package io.alrelin.core.domain.clusters

import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectHeaders, KafkaConnectId}
import io.alrelin.core.domain.cluster.KsqlDB.KsqlDBId
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.utils.Anonymize
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.cluster.KafkaConnectHeaders as HeadersString
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.testing.ZioRun
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class StableIdsAndParsingTest {

  @Test
  def nameBasedIdsAreStable(): Unit = {
    val cluster = ClusterId.from("lkc-1")
    assertEquals(cluster, ClusterId.from("lkc-1"))
    assertNotEquals(cluster, ClusterId.from("lkc-2"))
    // Version 5 is the name-based UUID form, so the same input always yields the same id.
    assertEquals(5, cluster.version())
    // RFC 4122 v5 of "lkc-1" under the cluster namespace 9c8636af-6836-4498-9206-53a08d169284
    assertEquals(java.util.UUID.fromString("baf4060b-bbe2-517e-a361-0358e22ba6da"), ClusterId.unwrap(cluster))
    // Connect and ksqlDB ids come from a cluster id plus an index, so changing either the index or
    // the cluster gives a different id.
    assertEquals(KafkaConnectId.fromClusterId(cluster, 0), KafkaConnectId.fromClusterId(cluster, 0))
    assertNotEquals(KafkaConnectId.fromClusterId(cluster, 0), KafkaConnectId.fromClusterId(cluster, 1))
    assertEquals(5, KsqlDBId.fromClusterId(cluster, 3).version())
    assertNotEquals(KsqlDBId.fromClusterId(cluster, 3), KsqlDBId.fromClusterId(ClusterId.from("lkc-2"), 3))
    // User ids are derived from the email, so the same address always maps to the same id and two
    // addresses to two ids.
    val user = DevtoolsUserId.from(Email("ada@example.com"))
    assertEquals(user, DevtoolsUserId.from(Email("ada@example.com")))
    assertNotEquals(user, DevtoolsUserId.from(Email("bob@example.com")))
    assertEquals(5, DevtoolsUserId.unwrap(user).asJava().version())
  }

  @Test
  def propertiesAndHeadersParse(): Unit = {
    // Lines starting with "#" are skipped, and ":" separates a key from its value just as "="
    // does.
    assertEquals(Map("acks" -> "all", "retries" -> "3"), Properties.unwrap(Properties.from("acks=all\n# comment\nretries: 3").get))
    // Blank text gives empty properties rather than a failure.
    assertEquals(Properties.empty, Properties.from("  \n").get)
    // A malformed unicode escape makes from return a Failure.
    assertTrue(Properties.from("a=\\uZZZZ").isFailure)
    val merged = Properties(Map("a" -> "1", "b" -> "2")).concatProperties(Properties(Map("b" -> "3")))
    // On a duplicate key the right-hand value wins, so b becomes 3; show writes one key=value per
    // line.
    assertEquals("a=1\nb=3", merged.show)

    val kafkaProperties = KafkaClusterProperties.fromMap(Map("acks" -> "all", "linger.ms" -> "5"))
    assertEquals(Map("acks" -> "all", "linger.ms" -> "5"), kafkaProperties.propertiesMap)
    assertEquals(Map.empty, KafkaClusterProperties.fromString(" ").propertiesMap)
    // Unlike Properties.from, fromString reports bad text by throwing IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => KafkaClusterProperties.fromString("a=\\uZZZZ"))

    // a base64 value ending in "=" is kept whole; entries without a key are dropped
    val headers = KafkaConnectHeaders.fromString("Authorization=Basic dXNlcjpwYXNz==, x=a=b,=orphan")
    // Entries are split on commas, and the value is everything after the first "=", so "x=a=b"
    // gives x -> "a=b".
    assertEquals(Map("Authorization" -> "Basic dXNlcjpwYXNz==", "x" -> "a=b"), headers.headersMap)
    // This header type trims spaces around keys and values and skips an entry that has no "=".
    assertEquals(Map("a" -> "b=c", "token" -> "YQ=="), HeadersString(" a = b=c ,token=YQ==,skipped").toHeadersMap)
    assertEquals(Map.empty, HeadersString("  ").toHeadersMap)
  }

  @Test
  def anonymizationAndSlugs(): Unit = {
    // A server list is shortened to a prefix followed by "...", while a single "localhost:9092" is
    // kept whole.
    assertEquals("kafka-prod...", BootstrapServers("kafka-prod-1:9092,kafka-prod-2:9092").anonymized)
    assertEquals("localhost:9092", BootstrapServers("localhost:9092").anonymized)
    assertEquals("127.0.0.1:9092", Anonymize.anonymize("127.0.0.1:9092"))
    (1 to 20).foreach { _ =>
      assertTrue(ClusterSlug.make(ClusterSlug.randomUnsafe).toOption.isDefined)
      assertTrue(ClusterSlug.make(ZioRun.run(ClusterSlug.zioRandom)).toOption.isDefined)
    }
  }
}
