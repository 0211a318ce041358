/*
 * Runs permission-request programs as ZIO effects, scoped to one realm. Each Operation becomes a
 * call on the PermissionRepository, or on the in-memory role repository for role lookups. A
 * wrapping interpreter times every operation and records it as a PermissionLog entry through a
 * WriterT. PermissionRunner folds a request through this stack, times the whole run and logs a
 * debug report, then returns the request's typed error or result. A ZLayer builds the runner from
 * a PermissionRepository service.
 */
package io.alrelin.core.v3.runtime

import cats.arrow.FunctionK
import cats.data.WriterT
import cats.implicits.*
import io.alrelin.core.v3.domain.*
import io.alrelin.core.v3.repository.*
import io.alrelin.core.v3.request.Operation.*
import io.alrelin.core.v3.request.*
import io.alrelin.core.v3.request.PermissionLog.PermissionReport
import zio.*
import zio.interop.catz.*

object Interpreter {

  /**
   * Natural transformation that passes the bound realm into every repository call, so operations
   * themselves never carry a realm.
   */
  private class RepositoryInterpreter(repo: PermissionRepository, realm: Realm) extends FunctionK[Operation, UIO]:
    def apply[A](fa: Operation[A]): UIO[A] = fa match {
      case LoadEdges(source, targetType)               => repo.loadEdges(realm, source, targetType)
      case LoadAllTargetEdges(source)                  => repo.loadEdges(realm, source)
      case Log(message, payload)                       => ZIO.logTrace(s"$message: \n${payload.getOrElse("")}")
      // The repository's failure is turned into an Either value, so this operation itself cannot
      // fail and the caller decides how to handle it.
      case AddRelations(from, to, relations)           => repo.addRelations(realm, from, to, relations).either
      case DeleteNode(node)                            => repo.deleteResource(realm, node)
      case ListResources(resourceType)                 => repo.listResources(realm, resourceType)
      case ListRelatedFrom(source, targetType, relations) => repo.listRelatedFrom(realm, source, targetType, relations)
      case ListRelatedTo(target, sourceType, relations)   => repo.listRelatedTo(realm, target, sourceType, relations)
      case ResourceExists(resourceId)                  => repo.resourceExists(realm, resourceId)
      case RemoveRelations(from, to, relations)        => repo.removeRelations(realm, from, to, relations)
      case RemoveRelationsTo(target, sourceType, relations) => repo.removeRelationsTo(realm, target, sourceType, relations)
      case AddResourceRoles(from, to, roles)           => repo.addRoles(realm, from, to, roles)
      case RemoveResourceRoles(from, to, roles)        => repo.removeRoles(realm, from, to, roles)
      case GetResourceRoles(from)                      => repo.getResourceRoles(realm, from)
      // Role definitions come from InMemoryRoleRepository, not from the injected repo, so a
      // different repository does not change them.
      case GetRoles                                    => InMemoryRoleRepository.getRoles(realm)
      case GetRoleById(id)                             => InMemoryRoleRepository.getRoleById(realm, id)
      case LoadAllEdges                                => repo.loadAllEdges(realm)
    }

  private final class ObservabilityInterpreter(repo: PermissionRepository, realm: Realm)
      extends FunctionK[Operation, TracedPermissionIO] {

    private val interpreter = new RepositoryInterpreter(repo, realm)

    def apply[A](fa: Operation[A]): TracedPermissionIO[A] =
      // Every operation, including Log, yields exactly one PermissionLog entry.
      log(fa)(interpreter.apply(fa))

    private def log[A](op: Operation[A])(eff: UIO[A]): TracedPermissionIO[A] =
      // timed pairs the duration with the result; put then writes a single-entry Vector, which
      // WriterT appends to the entries written before it.
      WriterT.liftF[UIO, Vector[PermissionLog], (zio.Duration, A)](eff.timed).flatMap { case (time, result) =>
        WriterT.put(result)(Vector(PermissionLog(op, time)))
      }
  }

  final class PermissionRunner(permissionRepository: PermissionRepository) {

    def runRequest[E, A](label: String, realm: RealmWithSchema)(request: PermissionIO[E, A]): IO[E, A] =
      ZIO.scoped[Any] {
        // A fresh interpreter is built per request, bound to that request's realm id.
        val interpreter = ObservabilityInterpreter(permissionRepository, realm.realmId)
        for {
          pair <-
            request.value
              .run(realm)
              .foldMap(interpreter)
              .run
              .timed
          (execTime, (logs, result)) = pair
          report                     = PermissionReport(realm.realmId, label, execTime, logs)
          _                         <- ZIO.logDebug(report.printDebug)
          // The typed error is raised only after the report is logged, so failed requests are
          // reported too.
          r                         <- ZIO.fromEither(result)

        } yield r
      }

  }

  object PermissionRunner {
    def live: URLayer[PermissionRepository, PermissionRunner] =
      ZLayer(
        ZIO
          .service[PermissionRepository]
          .map(permissionRepository => PermissionRunner(permissionRepository))
      )
  }
}
