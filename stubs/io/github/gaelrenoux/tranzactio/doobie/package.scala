// Stand-in for tranzactio-doobie (not served by the registry here): runs doobie programs in ZIO inside
// real JDBC transactions (commit on success, rollback on failure), with only the members this
// project calls.
package io.github.gaelrenoux.tranzactio

import _root_.doobie.ConnectionIO
import _root_.doobie.util.log.LogHandler
import _root_.doobie.util.transactor.{Strategy, Transactor}
import zio.interop.catz._
import zio.{Task, URLayer, ZEnvironment, ZIO, ZLayer}

import javax.sql.DataSource

package object doobie {

  /** The open connection of the current transaction, as a transactor that neither commits nor closes. */
  type Connection = Transactor[Task]

  /** Runs a doobie program on the transaction's connection; its failures become DbException. */
  def tzio[A](connectionIo: => ConnectionIO[A]): ZIO[Connection, DbException, A] =
    ZIO.serviceWithZIO[Connection](_.trans.apply(connectionIo)).mapError(new DbException(_))

  /** Settings of a Database: the doobie log handler (None: doobie's own). */
  final case class DbContext(logHandler: Option[LogHandler[Task]])

  object DbContext {
    val Default: DbContext = DbContext(None)
  }

  /** Opens one connection per transaction from the data source. */
  final class Database(dataSource: DataSource, context: DbContext) {

    /**
     * Runs the effect in one transaction: commits when it succeeds, rolls back when it fails. Its own
     * errors stay typed; failing to open, commit or roll back is a defect.
     */
    def transactionOrDie[E, A](effect: ZIO[Connection, E, A]): ZIO[Any, E, A] =
      ZIO.acquireReleaseWith(open)(connection => ZIO.attemptBlocking(connection.close()).orDie) { connection =>
        val transactor = Transactor.fromConnection[Task](connection, context.logHandler).copy(strategy0 = Strategy.void)
        effect
          .provideEnvironment(ZEnvironment[Connection](transactor))
          .foldCauseZIO(
            cause => ZIO.attemptBlocking(connection.rollback()).orDie *> ZIO.failCause(cause),
            value => ZIO.attemptBlocking(connection.commit()).orDie.as(value)
          )
      }

    private val open = ZIO.attemptBlocking {
      val connection = dataSource.getConnection
      connection.setAutoCommit(false)
      connection
    }.orDie
  }

  object Database {
    def transactionOrDie[E, A](effect: ZIO[Connection, E, A]): ZIO[Database, E, A] =
      ZIO.serviceWithZIO[Database](_.transactionOrDie(effect))

    def fromDatasource(context: DbContext): URLayer[DataSource, Database] =
      ZLayer.fromFunction((dataSource: DataSource) => new Database(dataSource, context))
  }
}
