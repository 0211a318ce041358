// Stand-in for memeid4s (not served by the registry here): the Scala face of the memeid stand-in,
// with only the members this project calls.
package memeid4s

type UUID = memeid.UUID

object UUID {
  def fromUUID(uuid: java.util.UUID): UUID = memeid.UUID.fromUUID(uuid)

  /** The name-based (version 5) UUID of a name within a namespace. */
  val V5: memeid4s.v0_6_0.UUID.V5.type = memeid4s.v0_6_0.UUID.V5
}

object literal {
  extension (context: StringContext) {
    /** `uuid"..."`: parses the literal text as a UUID; a malformed literal throws. */
    def uuid(args: Any*): UUID = memeid.UUID.fromString(context.s(args*))
  }
}
