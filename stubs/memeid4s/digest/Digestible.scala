// Stand-in for memeid4s' digest type class (not served by the registry here): how a name is turned
// into bytes before it is hashed into a name-based UUID.
package memeid4s.digest

trait Digestible[A] {
  def toByteArray(value: A): Array[Byte]
}

object Digestible {
  implicit object DigestibleStringImplementation extends Digestible[String] {
    def toByteArray(value: String): Array[Byte] = value.getBytes(java.nio.charset.StandardCharsets.UTF_8)
  }
}
