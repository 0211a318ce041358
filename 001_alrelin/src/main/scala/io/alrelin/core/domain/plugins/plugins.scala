/*
 * Defines zio-prelude subtypes for plugin names, plugin jar paths and custom deserializer class
 * names, each with a circe codec built by wrapAll and, where needed, string-based ordering or
 * helper extensions.
 */
package io.alrelin.core.domain.plugins

import io.circe.{Codec, Decoder, Encoder}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.nio.file.Path
import scala.util.Try

object plugins:

  object PluginName extends Subtype[String] with ExtendedSub[String]:
    implicit val codec: Codec[PluginName] = wrapAll(Codec.from(Decoder.decodeString, Encoder.encodeString))
    implicit val ordering: Ordering[PluginName] = Ordering.by(_.toString)
  type PluginName = PluginName.Type

  object JarFile extends Subtype[Path] with ExtendedSub[Path]:

    // Jar paths are serialized as URIs
    implicit val codec: Codec[JarFile] = wrapAll(
      Codec.from(
        Decoder.decodeURI.emapTry(uri => Try(Path.of(uri))),
        Encoder.encodeURI.contramap[Path](_.toUri)
      )
    )

    extension (jarFile: JarFile)
      def toPluginName: PluginName =
        // Removes every ".jar" occurrence in the file name, so /plugins/core.jar gives core.
        PluginName(jarFile.getFileName.toString.replace(".jar", ""))

  type JarFile = JarFile.Type

  object CustomDeserializerClass extends Subtype[String] with ExtendedSub[String]:
    given Codec[Type]    = wrapAll(Codec.from(Decoder.decodeString, Encoder.encodeString))
    given Ordering[Type] = Ordering.by(_.toString)

    extension (customDeserializerClass: CustomDeserializerClass)
      /**
       * Keeps the text after the last dot, so a.b.Foo gives Foo; a name without dots is returned
       * whole.
       */
      def simpleName: String = customDeserializerClass.split('.').last

  type CustomDeserializerClass = CustomDeserializerClass.Type
