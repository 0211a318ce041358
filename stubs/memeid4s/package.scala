// Stand-in for memeid4s (not served by the registry here): the Scala face of the memeid stand-in,
// with only the members this project calls.
package memeid4s

type UUID = memeid.UUID

object UUID {
  def fromUUID(uuid: java.util.UUID): UUID = memeid.UUID.fromUUID(uuid)
}

object literal {
  extension (context: StringContext) {
    /** `uuid"..."`: parses the literal text as a UUID; a malformed literal throws. */
    def uuid(args: Any*): UUID = memeid.UUID.fromString(context.s(args*))
  }
}
