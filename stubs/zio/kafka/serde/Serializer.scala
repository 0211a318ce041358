// Stand-in for zio-kafka's Serializer (not served by the registry here): turns a value into the
// bytes of a Kafka record, with only the members this project calls.
package zio.kafka.serde

import zio.RIO

trait Serializer[-R, -T] { self =>
  def serialize(topic: String, value: T): RIO[R, Array[Byte]]

  def contramap[U](f: U => T): Serializer[R, U] =
    (topic: String, value: U) => self.serialize(topic, f(value))

  def contramapM[R1 <: R, U](f: U => RIO[R1, T]): Serializer[R1, U] =
    (topic: String, value: U) => f(value).flatMap(self.serialize(topic, _))
}
