package io.alrelin.core.domain.selfserve.policy

import cats.Eval
import cats.data.Cont
import cats.implicits.*
import io.circe.HCursor

final case class ValidationError(path: String, value: Option[String], code: String, expected: String) {
  def message: String =
    // A missing value is printed as null, without quotes.
    s"At `$path` got ${value.fold("null")(v => s"\"$v\"")} expecting $expected"
}

final case class Ctx[A](path: String, cursor: HCursor, value: A)

object Validator {
  def apply[A](f: (A => List[ValidationError]) => List[ValidationError]): Validator[A] =
    // Returning an error list without calling next ends the chain, so each constraint reports only
    // its first failing check. Eval.always re-runs f on every evaluation.
    Cont(next => Eval.always(f(next.map(_.value))))

  def field(path: String, required: Boolean, cursor: HCursor, expected: String): Validator[Ctx[HCursor]] =
    Validator[Ctx[HCursor]] { next =>
      val vpath = ValidatorPath(path)
      val err   = List(ValidationError(path, None, "constraint.required", expected))
      cursor.success.flatMap(vpath.resolve) match {
        case None                                           => if (required) err else Nil
        // A field that is present but JSON null counts as missing, so it passes when optional.
        case Some(c) if c.focus.forall(_.isNull) =>
          if (required) err else Nil
        case Some(c)   => next(Ctx(path, c, c))
      }
    }

  def asString(
    expected: String
  )(ctx: Ctx[HCursor]): Validator[Ctx[String]] =
    Validator[Ctx[String]] { next =>
      // Integer JSON is also accepted and turned into text, e.g. 42 becomes "42". Fractional
      // numbers such as 1.5 fail.
      ctx.value.as[String].orElse(ctx.value.as[Long].map(_.toString)) match {
        case Left(_)      =>
          List(
            ValidationError(
              ctx.path,
              ctx.value.focus.map(_.noSpaces),
              "constraint.string",
              s"a string representing $expected"
            )
          )
        case Right(value) => next(ctx.copy(value = value))
      }
    }

  def asNumber(
    expected: String
  )(ctx: Ctx[HCursor]): Validator[Ctx[Long]] =
    Validator[Ctx[Long]] { next =>
      ctx.value.as[Long] match {
        case Left(_)      =>
          List(
            ValidationError(
              ctx.path,
              ctx.value.focus.map(_.noSpaces),
              "constraint.number",
              s"a number representing $expected"
            )
          )
        case Right(value) => next(ctx.copy(value = value))
      }
    }

  def oneOf(values: List[String])(ctx: Ctx[String]): Validator[Ctx[String]] =
    Validator[Ctx[String]] { next =>
      if (values.exists(_ == ctx.value)) next(ctx)
      else
        List(
          ValidationError(
            ctx.path,
            Some(ctx.value),
            "constraint.oneOf",
            s"""OneOf${values.map("\"" + _ + "\"").mkString("(", ", ", ")")}"""
          )
        )
    }

  def noneOf(values: List[String])(ctx: Ctx[String]): Validator[Ctx[String]] =
    Validator[Ctx[String]] { next =>
      if (values.exists(_ == ctx.value))
        List(
          ValidationError(
            ctx.path,
            Some(ctx.value),
            "constraint.noneOf",
            s"""NoneOf${values.map("\"" + _ + "\"").mkString("(", ", ", ")")}"""
          )
        )
      else next(ctx)
    }

  def matchPattern(pattern: String)(ctx: Ctx[String]): Validator[Ctx[String]] = {
    val regex = pattern.r
    Validator[Ctx[String]] { next =>
      // matches requires the whole string to match: pattern "ab" rejects "abc".
      if (!regex.matches(ctx.value))
        List(ValidationError(ctx.path, Some(ctx.value), "constraint.match", s"""Match("$pattern")"""))
      else next(ctx)
    }
  }

  def range(min: Long, max: Long)(ctx: Ctx[Long]): Validator[Ctx[Long]] =
    Validator[Ctx[Long]] { next =>
      // Both bounds are inclusive: Range(1 to 3) accepts 1 and 3.
      if (ctx.value < min || ctx.value > max)
        List(ValidationError(ctx.path, Some(ctx.value.toString), "constraint.range", s"Range($min to $max)"))
      else next(ctx)
    }

  final case class ValidatorPath(path: List[String]) {
    def resolve(cursor: HCursor): Option[HCursor] = resolve(cursor, path)

    private def resolve(cursor: HCursor, path: List[String]): Option[HCursor] =
      path match {
        case Nil          => Some(cursor)
        case head :: tail =>
          // Keys are tried in the object's own order and the first key that fully resolves wins. A
          // key that matches the path's head but fails further down falls through to the next key.
          val allObjectKeys = cursor.keys.toList.flatten
          // Because keys can be dot paths, we need to convert "my.old.key.path" into "my".
          // The trick is that we already have a path split by dot like List("my", "old", "key", "path").
          // And because object keys order is important: LazyList.from(allObjectKeys).map(resolveDotPath).collectFirstSome
          // helps completing the "dot path traversing".
          // Note: we only need to "resolve" the head of our path, others will be processed by the recursive call.
          LazyList
            .from(allObjectKeys)
            .map(resolveDotPath(cursor, _, path))
            .collectFirstSome {
              case Some((cursor, path)) => resolve(cursor, path)
              case None                 => None
            }
      }

    /** @param key:
      *   a (possibly dot) path allowed by json schema
      * @param path:
      *   a (already split) path of an object we want to validate
      *
      * @return
      *   A cursor to the (possibly dot) path `key` and the remaining of `path` (after removing the (possibly dot) path
      *   `key`)
      */
    private def resolveDotPath(
      cursor: HCursor,
      key: String,
      path: List[String]
    ): Option[(HCursor, List[String])] = {
      // For key "a.b" and path List("a","b","c"), this gives the cursor at field "a.b" and the
      // remaining List("c").
      val headOfPath = key.split('.').toList
      if (path.startsWith(headOfPath))
        // if `path` start with this key, keep the cursor of that key, and remove it from path
        cursor.downField(key).success.map((_, path.drop(headOfPath.size)))
      else
        None
    }
  }
  object ValidatorPath {
    def apply(path: String): ValidatorPath =
      // A blank path resolves to the cursor itself. Splitting "" would give List(""), which
      // matches no key.
      if (path.isBlank()) ValidatorPath(Nil) else ValidatorPath(path.split('.').toList)
  }
}
