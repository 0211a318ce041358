// Stand-in for the memeid library (not served by the registry here): a UUID value that converts to
// and from java.util.UUID, with only the members this project calls.
package memeid

final class UUID private (private val value: java.util.UUID) {
  def asJava(): java.util.UUID = value

  override def equals(other: Any): Boolean = other match {
    case that: UUID => value == that.value
    case _          => false
  }
  override def hashCode(): Int    = value.hashCode()
  override def toString(): String = value.toString
}

object UUID {
  def fromUUID(uuid: java.util.UUID): UUID = new UUID(uuid)

  def fromString(text: String): UUID = fromUUID(java.util.UUID.fromString(text))
}
