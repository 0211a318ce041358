/*
 * Resolves the log time zone from CDK_LOG_TIMEZONE, using UTC when it is unset.
 */
package io.alrelin.common.utils

import zio.{Cause, UIO, ZIO, System}

import java.time.ZoneId

object TimezoneForLogs {

  /**
   * Invalid zone ids or failed reads are logged at debug level and yield UTC.
   */
  val zoneId: UIO[ZoneId] = System
    .env("CDK_LOG_TIMEZONE")
    .flatMap(optTimezone => ZIO.attempt(ZoneId.of(optTimezone.getOrElse("UTC"))))
    .catchAll(error =>
      ZIO.logDebugCause(
        "Error while reading environment variable CDK_LOG_TIMEZONE, falling back to UTC",
        Cause.fail(error)
      ) as ZoneId.of("UTC")
    )
}
