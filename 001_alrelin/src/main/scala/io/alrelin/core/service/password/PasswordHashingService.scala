/*
 * Contract for hashing passwords as a ZIO effect and checking them synchronously against stored
 * hashes.
 */
package io.alrelin.core.service.password

import zio.UIO

trait PasswordHashingService {
  def hash(password: UnsecurePassword): UIO[HashedPassword]
  def matches(unsecurePassword: UnsecurePassword, hashedPassword: HashedPassword): Boolean
}
