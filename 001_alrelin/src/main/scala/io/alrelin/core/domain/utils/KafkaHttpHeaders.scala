/*
 * Gives a string newtype parsing and building of comma-separated key=value header text; fromString
 * normalizes its input by parsing it and then rebuilding it.
 */
package io.alrelin.core.domain.utils

import zio.prelude.*

trait KafkaHttpHeaders:
  self: Newtype[String] =>

  extension (value: Type)
    def headersMap: Map[String, String] =
      unwrap(value).split(",").flatMap(kv =>
        kv.split("=", -1).toList match {
          case k :: xs if !k.isBlank =>
            Some(k.trim -> xs.mkString("="))
          case _ => None
        }).toMap

  def fromMap(data: Map[String, String]): Type =
    val headers = data.map((k, v) => s"$k=$v").mkString(", ")
    wrap(headers)

  /**
   * @param value
   *   of format "key1=value1, key2=value2"
   */
  def fromString(value: String): Type =
    fromMap(wrap(value).headersMap)
