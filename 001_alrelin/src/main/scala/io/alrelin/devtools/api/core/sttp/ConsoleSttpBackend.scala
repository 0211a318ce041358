/*
 * Wraps a Task-based sttp backend in a case class whose type parameter records its streaming
 * capabilities, so each alias below is a distinct type built by its own apply.
 */
package io.alrelin.devtools.api.core.sttp

import sttp.capabilities.WebSockets
import sttp.capabilities.fs2.Fs2Streams
import sttp.capabilities.zio.ZioStreams
import sttp.client3.SttpBackend
import zio.Task

final case class ConsoleSttpBackend[C](backend: SttpBackend[Task, C])

type Fs2ConsoleSttpBackend = ConsoleSttpBackend[Fs2Streams[Task]]
object Fs2ConsoleSttpBackend:
  def apply(backend: SttpBackend[Task, Fs2Streams[Task]]): Fs2ConsoleSttpBackend = ConsoleSttpBackend(backend)

/**
 * Unlike the fs2 variant, this type also requires WebSockets support.
 */
type ZioConsoleSttpBackend = ConsoleSttpBackend[ZioStreams & WebSockets]
object ZioConsoleSttpBackend:
  def apply(backend: SttpBackend[Task, ZioStreams & WebSockets]): ZioConsoleSttpBackend = ConsoleSttpBackend(backend)
