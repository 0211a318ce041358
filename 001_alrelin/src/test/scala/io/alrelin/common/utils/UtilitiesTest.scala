/*
 * Exercises shared helpers: unique slug generation, in-memory pagination and the tapir pagination
 * query, parsing of the client header, console error messages and log levels, the log timezone
 * lookup, and small language extensions. Effects run through ZioRun. ZTestLogger captures log
 * entries and TestSystem supplies environment variables, so nothing touches the real process
 * environment.
 */
package io.alrelin.common.utils

import io.alrelin.analytics.{ApiClient, ApiClientType}
import io.alrelin.core.domain.Pagination
import io.alrelin.core.domain.values.{ItemsPerPage, Page as PageNumber}
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.errors.topic.TopicNotFound
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.testing.ZioRun
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import sttp.tapir.{DecodeResult, EndpointInput, Mapping}
import zio.test.{TestSystem, ZTestLogger}
import zio.{LogLevel, ZIO}

import java.time.ZoneId

class UtilitiesTest {
  @Test def slugify(): Unit = {
    assertEquals("my-team", Slugify.formatAndGenerateUniqueSlug("My Team", Set.empty))
    // "my-team" and "my-team-2" are both taken, so the first free suffix is 3.
    assertEquals("my-team-3", Slugify.formatAndGenerateUniqueSlug("My Team", Set("my-team", "my-team-2")))
    // A name that already ends in a number has that number incremented, so a taken "ops-42" gives
    // "ops-43" rather than "ops-42-2".
    assertEquals("ops-43", Slugify.formatAndGenerateUniqueSlug("ops-42", Set("ops-42")))
    // Accents are stripped and punctuation is dropped before lowercasing.
    assertEquals("equipe", Slugify.formatAndGenerateUniqueSlug("Équipe!", Set.empty))
    // When no usable characters remain, the base "group" is used, and because it is taken the
    // suffix 2 is added.
    assertEquals("group-2", Slugify.formatAndGenerateUniqueSlug("日本", Set("group")))
  }

  @Test def pages(): Unit = {
    val items = (1 to 45).toList
    // 45 items at 20 per page make 3 pages, and page 2 holds items 21 to 40; the numbers are page,
    // page count, page size and total.
    assertEquals(Page((21 to 40).toList, 2, 3, 20, 45), PageRequest(2, 20).paginate(items))
    assertEquals(Page((41 to 45).toList, 3, 3, 20, 45), PageRequest(3, 20).paginate(items))
    // A page past the end gives an empty list reported as page 1 of 1, and the total stays 45.
    assertEquals(Page(Nil, 1, 1, 20, 45), PageRequest(4, 20).paginate(items))
    // toPageWith takes items that are already sliced plus a total: 41 items at 10 per page round
    // up to 5 pages.
    assertEquals(Page(List("a"), 2, 5, 10, 41), PageRequest(2, 10).toPageWith(List("a"), 41))

    // The pattern pulls the Mapping out of the tapir query input so that decode and encode can be
    // called directly; @unchecked silences the erased-type warnings.
    val EndpointInput.MappedPair(_, mapping: Mapping[(Option[Int], Option[Int]), Pagination] @unchecked) = Pagination.tapirQuery: @unchecked
    // Missing query parameters default to page 1 and 50 items per page.
    assertEquals(DecodeResult.Value(Pagination(PageNumber(1), ItemsPerPage(50))), mapping.decode((None, None)))
    assertEquals(DecodeResult.Value(Pagination(PageNumber(3), ItemsPerPage(10))), mapping.decode((Some(3), Some(10))))
    // Encoding emits both parameters even when they hold the defaults.
    assertEquals((Some(1), Some(50)), mapping.encode(Pagination(Pagination.DefaultPage, Pagination.DefaultItemsPerPage)))
  }

  @Test def apiClientFromHeader(): Unit = {
    assertEquals(ApiClient(ApiClientType.CLI, Some("1.2")), ApiClient.fromCdkClientHeader(Some("cli/1.2")))
    assertEquals(ApiClient(ApiClientType.TF, None), ApiClient.fromCdkClientHeader(Some("TF")))
    assertEquals(ApiClient(ApiClientType.Unknown, None), ApiClient.fromCdkClientHeader(Some("curl/8.0")))
    // A value with more than one slash is not split; it yields Unknown with no version.
    assertEquals(ApiClient(ApiClientType.Unknown, None), ApiClient.fromCdkClientHeader(Some("cli/1/2")))
    assertEquals(ApiClient(ApiClientType.Unknown, None), ApiClient.fromCdkClientHeader(None))
  }

  /**
   * A minimal ConsoleError with the fixed title "Topic missing", so the output depends only on
   * kind, message and cause.
   */
  private class Failure(kind: ConsoleErrorKind, message: String, cause: Option[Throwable] = None)
      extends ConsoleError(kind, "Topic missing", message, cause)

  @Test def consoleErrors(): Unit = {
    // prettyLogMessage joins the title and the message with ". ".
    assertEquals("Topic missing. Look elsewhere", Failure(ConsoleErrorKind.NotFound, "Look elsewhere").prettyLogMessage)
    // An empty message leaves getMessage equal to the title alone.
    assertEquals("Topic missing", Failure(ConsoleErrorKind.NotFound, "").getMessage)

    // Runs logDefaultLevel, then reads the entries ZTestLogger captured and returns their levels.
    def levels(e: ConsoleError) = ZioRun.run((e.logDefaultLevel *> ZTestLogger.logOutput).provideLayer(ZTestLogger.default)).map(_.logLevel).toList
    // The level depends on the kind: NotFound logs at Info, ExternalError at Warning, and
    // InternalError with a cause at Error.
    assertEquals(List(LogLevel.Info), levels(Failure(ConsoleErrorKind.NotFound, "")))
    assertEquals(List(LogLevel.Warning), levels(Failure(ConsoleErrorKind.ExternalError, "")))
    assertEquals(List(LogLevel.Error), levels(Failure(ConsoleErrorKind.InternalError, "", Some(RuntimeException("db")))))

    assertEquals(
      "Topic \"orders\" not found. Topic \"orders\" does not exist in the cluster \"prod\"",
      TopicNotFound(TopicName("orders"), ClusterSlug("prod")).prettyLogMessage
    )

    // The trace keeps only the "class: message" line of each throwable in the cause chain, joined
    // by "Caused by:", with no stack frames.
    val trace = ConsoleError.cleanStackTrace(RuntimeException("outer", IllegalStateException("inner")))
    assertEquals(Some("java.lang.RuntimeException: outer\nCaused by: java.lang.IllegalStateException: inner"), trace)
    assertEquals(None, ConsoleError.cleanStackTrace(null))
  }

  @Test def timezoneForLogs(): Unit = {
    // Runs TimezoneForLogs.zoneId against a TestSystem whose environment is env.
    def zoneWith(env: Map[String, String]) = ZioRun.run(
      ZIO.serviceWithZIO[TestSystem](system => ZIO.withSystem(system)(TimezoneForLogs.zoneId)).provide(TestSystem.live(TestSystem.Data(envs = env)))
    )
    assertEquals(ZoneId.of("Europe/Paris"), zoneWith(Map("CDK_LOG_TIMEZONE" -> "Europe/Paris")))
    assertEquals(ZoneId.of("UTC"), zoneWith(Map.empty))
    // An unknown zone id falls back to UTC, the same result as an unset variable.
    assertEquals(ZoneId.of("UTC"), zoneWith(Map("CDK_LOG_TIMEZONE" -> "Mars/Olympus")))
  }

  @Test def languageExtensionsUsedByTheCode(): Unit = {
    // catchAllBoth maps a thrown exception to Left through the function and wraps a normal result
    // in Right.
    assertEquals(Left("bad"), Either.catchAllBoth(_.getMessage)(throw IllegalStateException("bad")))
    assertEquals(Right(1), Either.catchAllBoth(_.getMessage)(1))
    // dropAfter keeps only the elements before the first match, so both the 3 and the 1 after it
    // are dropped.
    assertArrayEquals(Array(1, 2), Array(1, 2, 3, 1).dropAfter(_ == 3))
    assertTrue(IllegalStateException("bad").stackTraceToString.startsWith("java.lang.IllegalStateException: bad\n"))
  }
}
