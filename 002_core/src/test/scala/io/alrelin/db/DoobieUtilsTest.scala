/*
 * Checks DoobieUtils against a real database: run executes a ConnectionIO, UUID and JsonObject
 * values round-trip through a table, and CustomFragments.in builds an IN clause from a non-empty
 * set or list. It also pins error handling: run turns a database error into a defect carrying a
 * DbException, runError keeps it as a typed failure and rolls the transaction back when the effect
 * fails after a write, and decoding a non-object as JsonObject fails.
 */
package io.alrelin.db

import cats.implicits._
import doobie.ConnectionIO
import doobie.implicits._
import io.alrelin.database.schemas.PermissionsDataSource
import io.alrelin.db.DoobieUtils.CustomFragments
import io.alrelin.db.DoobieUtils.Implicits._
import io.alrelin.testing.ZioRun
import io.circe.{Json, JsonObject}
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.{Connection, Database, tzio}
import memeid4s.{UUID => MemeidUUID}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.{BeforeEach, Test}
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.{IO, UIO, ZIO}

class DoobieUtilsTest {

  /**
   * Subclasses DoobieUtils only so the tests can call run and runError.
   */
  final class Queries(val database: Database) extends DoobieUtils {
    def runIt[A](query: ConnectionIO[A]): UIO[A]                       = run(query)
    def runErrorIt[E, A](effect: ZIO[Connection, E, A]): IO[E, A]      = runError(effect)
  }

  @BeforeEach def needsDatabase(): Unit =
    assumeTrue(sys.env.contains("PERMISSIONS_DB_URL") || sys.props.contains("permissions.db.url"), "no database set")

  /**
   * buildLayer takes how to get the data source from PermissionsDataSource and how to build the
   * class from the resulting database.
   */
  private lazy val queries = ZioRun.run(
    ZIO.service[Queries].provide(PermissionsDataSource.layer, DoobieUtils.buildLayer((_: PermissionsDataSource).sharedDataSource)(new Queries(_)))
  )

  private def createTable(): Unit =
    // if not exists lets both tests create the table in any order and on every run.
    ZioRun.run(queries.runIt(sql"create table if not exists doobie_utils_test (id uuid primary key, body json not null)".update.run))

  private def insert(id: MemeidUUID, body: JsonObject): ConnectionIO[Int] =
    sql"insert into doobie_utils_test values ($id, $body)".update.run

  private def count(id: MemeidUUID): Int =
    ZioRun.run(queries.runIt(sql"select count(*) from doobie_utils_test where id = $id".query[Int].unique))

  @Test def runsQueriesAndRoundTripsUuidAndJsonObject(): Unit = {
    createTable()
    val (a, b) = (MemeidUUID.fromUUID(java.util.UUID.randomUUID()), MemeidUUID.fromUUID(java.util.UUID.randomUUID()))
    val body   = JsonObject("name" -> Json.fromString("orders"), "partitions" -> Json.fromInt(3))
    ZioRun.run(queries.runIt(insert(a, body) *> insert(b, JsonObject.empty)))

    // The IN clause over both ids returns both rows, each with its JSON body intact, the empty
    // object included.
    val read = sql"select id, body from doobie_utils_test where " ++ CustomFragments.in(fr"id", NonEmptySet(a, b))
    assertEquals(Set(a -> body, b -> JsonObject.empty), ZioRun.run(queries.runIt(read.query[(MemeidUUID, JsonObject)].to[Set])))
    val ids = sql"select id from doobie_utils_test where " ++ CustomFragments.in(fr"id", NonEmptyList(b))
    assertEquals(List(b), ZioRun.run(queries.runIt(ids.query[MemeidUUID].to[List])))
  }

  @Test def databaseErrorsAreDefectsOrTypedErrorsAndRollBack(): Unit = {
    val divide = sql"select 1 / 0".query[Int].unique
    // runError returns the database failure as a typed error whose message carries the
    // division-by-zero text.
    val error  = ZioRun.runFailure(queries.runErrorIt(tzio(divide)))
    assertTrue(error.getMessage.contains("division by zero"))
    // The same query through run surfaces as a defect whose cause holds a DbException.
    val exit   = ZioRun.run(queries.runIt(divide).exit)
    assertTrue(exit.causeOption.flatMap(_.dieOption).exists(_.isInstanceOf[DbException]))

    createTable()
    val id = MemeidUUID.fromUUID(java.util.UUID.randomUUID())
    // The insert and the failure run in one runError transaction, so the failure rolls the insert
    // back and the row count stays zero.
    assertEquals("stop", ZioRun.runFailure(queries.runErrorIt(tzio(insert(id, JsonObject.empty)) *> ZIO.fail("stop"))))
    assertEquals(0, count(id))

    // A JSON array decoded as JsonObject fails with a message saying it is not a JSON object.
    val notAnObject = sql"select '[1]'::json".query[JsonObject].unique
    assertTrue(ZioRun.runFailure(queries.runErrorIt(tzio(notAnObject))).getMessage.contains("Json is not a json object"))
  }
}
