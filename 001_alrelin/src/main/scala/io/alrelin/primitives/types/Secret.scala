package io.alrelin.primitives.types

/** Holds a sensitive value (a password, a key) so that it is not printed or logged by accident. */
final case class Secret[A](doNotUseDirectly: A) {
  override def toString: String = "Secret(*****)"
}

object Secret {
  def wrap[A](value: A): Secret[A]     = Secret(value)
  def unwrap[A](secret: Secret[A]): A = secret.doNotUseDirectly
}
