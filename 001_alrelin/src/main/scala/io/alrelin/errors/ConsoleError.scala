/*
 * Defines a base error that carries a kind, title, message and optional cause, and logs itself
 * through ZIO at a level chosen from its kind. The companion turns a throwable's cause chain into
 * trimmed stack-trace text, one block per cause, with "Caused by:" before every block after the
 * first.
 */
package io.alrelin.errors

import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.errors.ConsoleErrorKind.*
import zio.{Cause, UIO, ZIO}

abstract class ConsoleError(
    val kind: ConsoleErrorKind,
    val title: String,
    val message: String,
    val cause: Option[Throwable] = Option.empty
) extends RuntimeException(
      if (message.isEmpty) title else s"$title. $message",
      cause.orNull
    ):
  def prettyLogMessage =
    if (message.isEmpty) title else s"$title. $message"

  def logError: UIO[Unit] =
    cause
      .fold(ZIO.logError(prettyLogMessage)) { c =>
        ZIO.logErrorCause(prettyLogMessage, Cause.fail(c))
      }

  def logWarning: UIO[Unit] =
    cause
      .fold(ZIO.logWarning(prettyLogMessage)) { c =>
        ZIO.logWarningCause(prettyLogMessage, Cause.fail(c))
      }

  def logInfo: UIO[Unit] =
    cause
      .fold(ZIO.logInfo(prettyLogMessage)) { c =>
        ZIO.logInfoCause(prettyLogMessage, Cause.fail(c))
      }

  def logDefaultLevel: UIO[Unit] =
    kind match
      case ExternalError  => logWarning
      case InternalError  => logError
      case NotFound | Unauthorized | Forbidden | BadRequest | Conflict | TooManyRequest =>
        logInfo // All user errors are logged as info

object ConsoleError:
  def cleanStackTrace(throwable: Throwable): Option[String] =
    def extractListOfCauses(t: Throwable, acc: List[Throwable] = Nil): List[Throwable] =
      // Follows getCause until null, then reverses the list so the outermost throwable comes
      // first.
      if (t == null) acc.reverse
      else extractListOfCauses(t.getCause, t :: acc)

    // Keep only the relevant stack trace lines
    val causes = extractListOfCauses(throwable)
    val stacktrace = causes
      .map { e =>
        stackTraceToString(e).split('\n')
          .dropAfter { trace =>
            trace.contains("io.alrelin") || // Internal stacktrace line
            trace.contains("java.sql.SQLException") || // SQL error
            trace.contains("at zio.") // ZIO stacktrace
          } // We drop lines once we see a zio trace or an io.alrelin trace
          .mkString("\n")
      }
      .filterNot(_.isBlank)
      .zipWithIndex
      .map {
        // The first non-blank block is printed bare; every later block gets the prefix.
        case (trace, 0) => trace
        case (trace, _) => s"Caused by: $trace"
      }
      .mkString("\n")
    // If no lines survive, the result is None rather than an empty string.
    if (stacktrace.isBlank) Option.empty else Some(stacktrace)
