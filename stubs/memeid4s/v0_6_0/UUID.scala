// The project's own name-based UUID helper, kept beside the memeid4s stand-in: `UUID.V5` is the
// RFC 4122 version 5 (SHA-1) UUID of a name within a namespace.
package memeid4s.v0_6_0

import memeid4s.digest.Digestible

import java.nio.ByteBuffer
import java.security.MessageDigest

object UUID {
  object V5 {
    def apply[A](namespace: memeid.UUID, name: A)(implicit digestible: Digestible[A]): memeid.UUID = {
      val ns     = namespace.asJava()
      val prefix = ByteBuffer.allocate(16).putLong(ns.getMostSignificantBits).putLong(ns.getLeastSignificantBits).array()
      val sha1   = MessageDigest.getInstance("SHA-1")
      sha1.update(prefix)
      val hash = sha1.digest(digestible.toByteArray(name))
      hash(6) = ((hash(6) & 0x0f) | 0x50).toByte // version 5
      hash(8) = ((hash(8) & 0x3f) | 0x80).toByte // IETF variant
      val buffer = ByteBuffer.wrap(hash, 0, 16)
      memeid.UUID.fromUUID(new java.util.UUID(buffer.getLong, buffer.getLong))
    }
  }
}
