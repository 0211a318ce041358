/*
 * Gives a string newtype conversions to and from java.util.Properties text: values are read with
 * load and written with store, so output uses store's escaping.
 */
package io.alrelin.core.domain.utils

import zio.prelude.*

import java.io.StringReader
import java.io.StringWriter
import java.util.Properties
import scala.jdk.CollectionConverters.*

trait KafkaProperties:
  self: Newtype[String] =>

  extension (value: Type) {
    def propertiesMap: Map[String, String] =
      val string = unwrap(value)
      if (string.isBlank) {
        Map.empty
      } else {
        val reader = new StringReader(string)
        val props  = new Properties()
        props.load(reader)
        props.asScala.toMap
      }

    def show: String =
      propertiesMap.map((k, v) => s"$k=$v").mkString("\n")
  }

  def fromMap(data: Map[String, String]): Type =
    val props = new Properties()
    data.foreach((k, v) => props.setProperty(k, v))
    fromProperties(props)

  def fromProperties(properties: Properties): Type =
    val stringBuffer = new StringWriter()
    val comments: String = null
    properties.store(stringBuffer, comments)
    // store writes a leading comment line; dropping the first '#' line and trimming leaves only
    // the entries.
    wrap(stringBuffer.toString.replaceFirst("^#.*\n", "").trim)

  def fromString(value: String): Type =
    // Blank input becomes an empty value; otherwise the text is loaded once, so malformed escapes
    // throw, and the original text is kept unchanged.
    KafkaProperties.parse(value)(wrap(""))(_ => wrap(value))

object KafkaProperties {
  def parse[A](value: String)(ifBlank: => A)(success: Properties => A): A = {
    if (value.isBlank) {
      ifBlank
    } else {
      val reader     = new StringReader(value)
      val properties = new Properties()
      properties.load(reader)
      success(properties)
    }
  }

}
