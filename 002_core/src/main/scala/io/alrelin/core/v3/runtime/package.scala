/*
 * Adds a runRequest extension on PermissionIO that forwards to the PermissionRunner given in
 * scope.
 */
package io.alrelin.core.v3

import io.alrelin.core.v3.domain.RealmWithSchema
import io.alrelin.core.v3.request.PermissionIO
import io.alrelin.core.v3.runtime.Interpreter.PermissionRunner
import zio.IO

package object runtime {

  extension [E,A](io : PermissionIO[E, A] )
    def runRequest(label: String, realm: RealmWithSchema)(using runner: PermissionRunner): IO[E, A] = runner.runRequest[E, A](label, realm)(io)
}
