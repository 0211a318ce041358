/*
 * Adds extension methods on ZIO effects, Option, Either, Throwable, collections and several
 * companion objects. They lift effects into streams, turn non-fatal exceptions into Option or
 * Either values, build non-empty collections from plain ones and sum numeric projections. Each
 * extension stands alone, with no shared state and no required call order. StringOfInt is an
 * extractor that matches strings which parse as Int.
 */
package io.alrelin.devtools.api.common

import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.stream.ZStream
import zio.ZIO
import zio.prelude.{CovariantOps, ForEach, ForEachOps, NonEmptyList, NonEmptySet}

import java.io.{PrintWriter, StringWriter}
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

object LanguageExtensions {
  extension [R, E, A](self: ZIO[R, E, A]) {
    def toStream: ZStream[R, E, A] = ZStream.fromZIO(self)
  }

  extension [F[+_]: ForEach, R, E, A](self: ZIO[R, E, F[A]]) {
    def mapC[B](f: A => B): ZIO[R, E, F[B]] = self.map(_.map(f))
    /**
     * Runs f on every element through ForEach and collects the results in the same F shape.
     */
    def flatForEach[B](f: A => ZIO[R, E, B]): ZIO[R, E, F[B]] = self.flatMap(_.forEach(f))
  }

  extension (t: Option.type) {
    /**
     * Fatal throwables are rethrown rather than turned into None.
     */
    inline def catchAll[A](f: => A): Option[A] =
      try
        Some(f)
      catch
        case NonFatal(_) => None
  }

  extension (t: Either.type) {
    @inline
    def catchAll[A](f: => A): Either[Throwable, A] = t.catchAllBoth[Throwable, A](identity)(f)
    @inline
    def catchAllBoth[E, A](g: Throwable => E)(f: => A): Either[E, A] =
      try
        Right(f)
      catch
        case NonFatal(e) => Left(g(e))
  }

  extension (t: Throwable) {
    def stackTraceToString: String = {
      val sw = StringWriter()
      val pw = PrintWriter(sw)
      t.printStackTrace(pw)
      // Flushing pushes the PrintWriter's buffered output into the StringWriter before it is read.
      pw.flush()
      sw.toString
    }
  }

  extension (dummy: NonEmptyList.type) {
    /**
     * Throws on an empty iterable, so callers must guarantee at least one element.
     */
    def unsafe[A](iterable: Iterable[A]): NonEmptyList[A] =
      NonEmptyList
        .fromIterableOption(iterable)
        .getOrElse(
          throw new RuntimeException("Should never happen: Tried to put an empty list into a NonEmptyList")
        )
  }

  extension (dummy: NonEmptySet.type) {
    /**
     * Duplicates collapse into one, so the set may be smaller than the input.
     */
    def unsafe[A](iterable: Iterable[A]): NonEmptySet[A] =
      NonEmptySet
        .fromIterableOption(iterable)
        .getOrElse(
          throw new RuntimeException("Should never happen: Tried to put an empty set into a NonEmptySet")
        )
  }

  extension [A](array: Array[A]) {
    // Keeps the elements before the first one matching p; that one and all after it are dropped
    def dropAfter(p: A => Boolean)(using ClassTag[A]): Array[A] = {
      var keepGoing = true;
      val iterator = array.iterator
      val result = ListBuffer.empty[A]
      // Once p matches, keepGoing stops the loop, so p is never called on later elements.
      while (iterator.hasNext && keepGoing) {
        val next = iterator.next()
        val keepNext = !p(next)
        if (keepNext)
          result += next
        else
          keepGoing = false
      }
      // ClassTag is needed to build the Array; for example, Array(1, 2, 3, 2) with p = _ == 2
      // gives Array(1).
      result.toArray
    }
  }

  extension [A](list: List[A])
    /**
     * An empty list yields the Numeric zero.
     */
    def sumBy[B: Numeric](f: A => B): B = list.foldLeft(Numeric[B].zero)((acc, a) => Numeric[B].plus(acc, f(a)))

    /**
     * Elements where f gives None are skipped, and the result is None only when every element
     * gives None or the list is empty; for example, Some(2), None, Some(3) gives Some(5).
     */
    def sumByOpt[B: Numeric](f: A => Option[B]): Option[B] = list.foldLeft(Option.empty[B]) {
      (accOpt, a) =>
        (accOpt, f(a)) match {
          case (Some(acc), Some(fa)) => Some(Numeric[B].plus(acc, fa))
          case (Some(acc), None)     => Some(acc)
          case (None, Some(fa))      => Some(fa)
          case (None, None)          => None
        }
    }

  extension [A](self: Option[A]) {
    inline def foldR[B](f: A => B)(ifEmpty: => B): B = self.fold(ifEmpty)(f)

    inline def toSuccess(error: => Throwable): Try[A] = self.fold[Try[A]](Failure(error))(Success(_))
  }

  extension [E, A](either: Either[E, A]) {
    /**
     * Left values go only through mapError and Right values only through map.
     */
    inline def mapBoth[F, B](mapError: E => F, map: A => B): Either[F, B] = either.left.map(mapError).map(map)
  }

  extension [A](list: NonEmptyList[A])
    def sumBy[B: Numeric](f: A => B): B = list.foldLeft(Numeric[B].zero)((acc, a) => Numeric[B].plus(acc, f(a)))

  extension [K, V](map: Map[K, V]) {
    def sumBy[R: Numeric](f: (K, V) => R): R =
      map.foldLeft(Numeric[R].zero)((acc, kv) => Numeric[R].plus(acc, f(kv._1, kv._2)))
  }

  extension (dummy: NonEmptyString.type) {
    /**
     * Both null and strings that NonEmptyString.make rejects become None.
     */
    def fromJava(maybeNull: String): Option[NonEmptyString] = maybeNull match
      case null => None
      case s    => NonEmptyString.make(s).toOption
  }

  object StringOfInt {
    /**
     * "42" matches as 42, while non-numeric or out-of-range strings don't match.
     */
    def unapply(s: String): Option[Int] = s.toIntOption
  }
}
