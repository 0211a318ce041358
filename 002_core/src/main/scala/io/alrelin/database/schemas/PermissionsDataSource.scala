package io.alrelin.database.schemas

import org.postgresql.ds.PGSimpleDataSource
import zio.{ULayer, ZLayer}

import javax.sql.DataSource

/** The PostgreSQL database holding the permission graph (schema `cdk_permissions`, see db/permissions.sql). */
final case class PermissionsDataSource(sharedDataSource: DataSource)

object PermissionsDataSource {

  /**
   * Each setting is read from the system property `permissions.db.url` / `.user` / `.password`, else
   * from the environment variable `PERMISSIONS_DB_URL` / `_USER` / `_PASSWORD`, else it points at a
   * server on this machine.
   */
  val layer: ULayer[PermissionsDataSource] = ZLayer.succeed {
    val dataSource = new PGSimpleDataSource()
    dataSource.setURL(setting("url", "jdbc:postgresql://127.0.0.1:5432/permissions"))
    dataSource.setUser(setting("user", "postgres"))
    dataSource.setPassword(setting("password", ""))
    PermissionsDataSource(dataSource)
  }

  private def setting(name: String, default: String): String =
    sys.props.get(s"permissions.db.$name").orElse(sys.env.get(s"PERMISSIONS_DB_${name.toUpperCase}")).getOrElse(default)
}
