package io.alrelin.core.service.platform

import cats.implicits._
import io.alrelin.core.service.platform.MigrationService.Migration
import io.alrelin.core.service.platform.codecs._
import io.alrelin.core.v3.domain._
import io.alrelin.core.v3.request._
import io.alrelin.core.v3.runtime.Interpreter.PermissionRunner
import zio._

/*
  This class implements some application side migration for the platform schema
  The logic is the following:

    * For each realm
      - check if the migration was already applied on it
          - if not, apply
 */
private[platform] final class MigrationService(runner: PermissionRunner, cache: Ref[Set[Realm]], migration: Migration) {

  /**
   * The plan is built once and reused for every realm.
   */
  val plan = migration.getMigrationPlan

  def migrate(realm: Realm): IO[PermissionError, Unit] =
    // The realm is marked before the migration runs, so a concurrent call for the same realm skips
    // it and returns at once, even while the first run is still in progress. A failure, typed
    // PermissionError or defect, removes the mark, so the next call tries again.
    cache.getAndUpdate(_ + realm).flatMap { realmsAlreadyMigrate =>
      (applyMigration(realm, plan) unless (realmsAlreadyMigrate.contains(realm)))
        .tapErrorCause(_ => cache.update(_ - realm)) // If the migration fails, we should reset the cache status, so it's retryable
        .map(_ => ())
    }

  private def applyMigration[E, A](realm: Realm, req: PermissionIO[E, A]): IO[E, A] =
    runner.runRequest("applyMigration", RealmWithSchema(realm, PlatformSchema.schema))(req)
}

private[platform] object MigrationService {

  final case class Migration(action: PermissionIO[PermissionError, Unit], previous: Option[Migration] = None) {
    def andThen(action: PermissionIO[PermissionError, Unit]): Migration =
      Migration(action = action, previous = Some(this))

    def getMigrationPlan: PermissionIO[PermissionError, Unit] =
      // Earlier steps run first: previous plans are chained ahead of this action, so steps run
      // oldest first.
      previous.map(_.getMigrationPlan).getOrElse(PermissionIO.unit).flatMap(_ => action)
  }

  // Gives the platform ownership over wildcard resources and all clusters
  private val PlatformGivePermissionOnClusterAndChildrenResources =
    for {
      _ <- PermissionRequest
        .addRelations(Resource.Platform, Resource.Topic("*", None), Set(PlatformSchema.OwnRelation))
      _ <- PermissionRequest.addRelations(
        Resource.Platform,
        Resource.ConsumerGroup("*", None),
        Set(PlatformSchema.OwnRelation)
      )
      _ <- PermissionRequest
        .addRelations(Resource.Platform, Resource.Subject("*", None), Set(PlatformSchema.OwnRelation))
      _ <- PermissionRequest.addRelations(Resource.Platform, Resource.KsqlDB("*", None), Set(PlatformSchema.OwnRelation))
      _ <- PermissionRequest.addRelations(Resource.Platform, Resource.Env.AllClusters, Set(PlatformSchema.OwnRelation))
    } yield ()

  // Adds wildcard permissions referencing each owned cluster
  private val PlatformAddCorrectWildcardToAllCluster =
    for {
      clusters <- PermissionRequest.listRelatedFrom[Resource.Env, Resource.Cluster](
        source = Resource.Env.AllClusters,
        relations = Set(PlatformSchema.OwnRelation)
      )
      // With no owned clusters, nothing is written.
      _ <- clusters.toList.traverse (cluster =>
        for {
          _ <- PermissionRequest
            .addRelations(cluster, Resource.Topic("*", Some(cluster.clusterId)), Set(PlatformSchema.OwnRelation))
          _ <- PermissionRequest
            .addRelations(cluster, Resource.KsqlDB("*", Some(cluster.clusterId)), Set(PlatformSchema.OwnRelation))
          _ <- PermissionRequest.addRelations(
            cluster,
            Resource.ConsumerGroup("*", Some(cluster.clusterId)),
            Set(PlatformSchema.OwnRelation)
          )
          _ <- PermissionRequest
            .addRelations(cluster, Resource.Subject("*", Some(cluster.clusterId)), Set(PlatformSchema.OwnRelation))
        } yield ()
      )
    } yield ()

  /**
   * Steps run in the order written: platform ownership first, then per-cluster wildcards.
   */
  private val PlatformMigration =
    Migration(PlatformGivePermissionOnClusterAndChildrenResources).andThen(
      PlatformAddCorrectWildcardToAllCluster
    )

  /**
   * The cache is in memory and starts empty, so each new service applies the migration again, once
   * per realm.
   */
  def apply(runner: PermissionRunner): UIO[MigrationService] = Ref
    .make[Set[Realm]](Set.empty)
    .map(cache => new MigrationService(runner, cache, PlatformMigration))
}
