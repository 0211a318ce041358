package io.alrelin.db

import cats.data.{NonEmptyList => CatsNonEmptyList}
import doobie.postgres.implicits._
import doobie.postgres.circe.json.implicits._
import doobie.{ConnectionIO, Fragment, Fragments, Get, Put}
import io.circe.{Json, JsonObject}
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie._
import memeid4s.{UUID => MemeidUUID}
import zio.prelude.{NonEmptyList => ZNonEmptyList, NonEmptySet => ZNonEmptySet}
import zio.{IO, Tag, UIO, ULayer, URLayer, ZIO, ZLayer}

import javax.sql.DataSource

/**
 * Utility functions to help developping sql request work with [[Database]]
 */
trait DoobieUtils {

  /** Maximum size for an "in" clause */
  val maxInSqlClauseSize: Int = 10000

  def database: Database

  protected val dsLayer: ULayer[Database] = ZLayer.succeed(database)

  /** Can be used to map queries into runnable doobie tasks */
  protected def run[A](tzio: ZIO[Connection, DbException, A]): UIO[A] =
    // Each call runs in its own transaction; orDie turns any DbException into a fiber defect, so
    // callers get a UIO with no typed error.
    Database.transactionOrDie(tzio).provideLayer(dsLayer).orDie

  /**
   * If you expect some error types to be returned and part of your UseCase error channel.
   */
  protected def runError[E, A](tzio: ZIO[Connection, E, A]): IO[E, A] =
    // Unlike run, failures stay in the typed error channel so callers can recover from them.
    Database.transactionOrDie(tzio).provideLayer(dsLayer)

  /** Can be used to map queries into runnable doobie tasks */
  protected def run[A](connectionIo: ConnectionIO[A]): UIO[A] =
    run(tzio(connectionIo))

  /** Can be used to map queries into runnable doobie tasks */
  protected def runError[A](connectionIo: ConnectionIO[A]): IO[DbException, A] =
    runError(tzio(connectionIo))
}

object DoobieUtils {

  /**
   * @tparam WrappedDataSource
   *   A class wrapping a Datasource in it, identifiable by a Tag
   * @tparam FinalRepository
   *   The class in which we pass the Database instance. This is the one that will contains sql queries.
   * @return
   *   A way to build a ZLayer of FinalRepository given a way to extract a Datasource from WrappedDataSource.
   */
  def buildLayer[WrappedDataSource: Tag, FinalRepository: Tag](
      toDataSource: WrappedDataSource => DataSource
  )(
      constructor: Database => FinalRepository
  ): URLayer[WrappedDataSource, FinalRepository] =
    // The DataSource is turned into a Database, which is then handed to the constructor, so each
    // repository layer gets its own Database built from the wrapped DataSource.
    ZLayer.fromFunction(toDataSource) >>> Database.fromDatasource(DbContext.Default) >>> ZLayer.fromFunction(
      constructor
    )

  /**
   * You might want to import this to help scala figure out how to map your types to Postgresql ones.
   */
  object Implicits {

    implicit val memeidUuidPut: Put[MemeidUUID] =
      Put[java.util.UUID].contramap(_.asJava())
    implicit val memeidUuidGet: Get[MemeidUUID] =
      Get[java.util.UUID].map(MemeidUUID.fromUUID)

    // These 2 instances allow us to use circe Json Object directly in the queries
    implicit val jsonObjectPut: Put[JsonObject] =
      jsonPut.tcontramap(Json.fromJsonObject)
    implicit val jsonObjectRead: Get[JsonObject] =
      // Decoding fails with this message when the stored JSON is an array or a scalar rather than
      // an object.
      jsonGet.temap(_.asObject.toRight("Json is not a json object"))
  }

  /**
   * These custom fragments contain an "in" implementation using Cats's NonEmptyList
   */
  object CustomFragments {

    def in[A: Put](fragment: Fragment, nonEmptySet: ZNonEmptySet[A]): Fragment = {
      // Fragments.in only accepts a cats NonEmptyList, so the set is split into a head and the
      // rest to build one.
      val (head, tail) = nonEmptySet.peel
      Fragments.in(fragment, CatsNonEmptyList(head, tail.toList))
    }

    def in[A: Put](fragment: Fragment, nonEmptyList: ZNonEmptyList[A]): Fragment =
      Fragments.in(fragment, CatsNonEmptyList(nonEmptyList.head, nonEmptyList.tail))
  }
}
