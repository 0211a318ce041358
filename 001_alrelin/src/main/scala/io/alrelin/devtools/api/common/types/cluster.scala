/*
 * Defines validated wrapper types for Kafka cluster concepts as zio-prelude subtypes, so each can
 * be used wherever its underlying String, Int, Long, BigInt, Double or Map is expected. Where an
 * assertion is given, the checked constructor (make) enforces it; wrap skips it. A few types add
 * integrations: Caliban GraphQL scalar schemas and an argument builder, a circe key decoder, a
 * tapir schema, a summing instance for disk usage, header-string parsing, and SHA-256 hashing.
 */
package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.Value.StringValue
import caliban.schema.Schema.scalarSchema
import caliban.schema.{ArgBuilder, Schema}
import io.circe.KeyDecoder
import sttp.tapir.Schema.schemaForInt
import sttp.tapir.Validator.min
import zio.prelude.Assertion.*
import zio.prelude.Subtype
import zio.prelude.coherent.CommutativeIdentity
import zio.prelude.newtypes.Sum
import eu.timepit.refined.api.Refined
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike.SchemaRegistryUrl as LibSchemaRegistryUrl
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import sttp.tapir.Schema as TapirSchema

import java.security.MessageDigest
import java.util.HexFormat

object cluster {
  object KafkaVersion extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type KafkaVersion = KafkaVersion.Type

  object AccessKeyPem extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type AccessKeyPem = AccessKeyPem.Type

  object SchemaRegistryUrl extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = startsWith("http://") || startsWith("https://")
    /**
     * Converts to the core domain's registry URL type by passing the string to its unsafeFrom
     * constructor.
     */
    extension (self: SchemaRegistryUrl) def toDomain = LibSchemaRegistryUrl.unsafeFrom(self)
  }
  type SchemaRegistryUrl = SchemaRegistryUrl.Type

  object KafkaConnectUrl extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = startsWith("http://") || startsWith("https://")
  }
  type KafkaConnectUrl = KafkaConnectUrl.Type

  object KafkaConnectName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type KafkaConnectName = KafkaConnectName.Type

  object KafkaConnectHeaders extends Subtype[String] with ExtendedSub[String] {
    /**
     * A value class, so calling toHeadersMap on a header string needs no wrapper allocation.
     */
    final implicit class HeadersOp(private val self: KafkaConnectHeaders) extends AnyVal {
      // Parses comma-separated "key=value" pairs; entries without '=' are skipped
      def toHeadersMap: Map[String, String] =
        // Empty or whitespace-only input yields an empty map without splitting.
        if (self.isBlank) Map.empty
        else
          self
            .split(',')
            .flatMap(p => {
              val index = p.indexOf("=")
              if (index == -1) None
              else
                // splitAt keeps the '=' at the start of the value, which drop(1) removes; only the
                // first '=' splits, so " a = b=c " gives "a" -> "b=c". A later duplicate key
                // replaces an earlier one in toMap, and "=x" yields an empty key.
                p.splitAt(index) match {
                  case (key, value) => Some(key.trim -> value.drop(1).trim)
                }
            })
            .toMap
    }
  }
  type KafkaConnectHeaders = KafkaConnectHeaders.Type

  object KsqlDBUrl extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = startsWith("http://") || startsWith("https://")
  }
  type KsqlDBUrl = KsqlDBUrl.Type

  object KsqlDBName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type KsqlDBName = KsqlDBName.Type

  object TopicName extends Subtype[String] with ExtendedSub[String] {
    /**
     * The regex needs at least one character, so the empty string fails; "orders.v1" passes, while
     * "." and ".." are rejected even though the regex alone allows them.
     */
    override inline def assertion = matches("[a-zA-Z0-9._-]+") && !equalTo(".") && !equalTo("..")

    /**
     * GraphQL arguments are read as strings and validated with make; a failure becomes an
     * ExecutionError that quotes the raw input.
     */
    implicit lazy val argBuilder: ArgBuilder[TopicName] = ArgBuilder.string.flatMap(input =>
      TopicName
        .make(input)
        .toEitherWith(_ => ExecutionError(s"Can't build a TopicName from input $input"))
    )
  }
  type TopicName = TopicName.Type

  object TopicNamePattern extends Subtype[String] with ExtendedSub[String] {
    /**
     * Same character set as TopicName plus '*', so "orders.*" passes; the lone "." and ".." names
     * are still rejected.
     */
    override inline def assertion = matches("[a-zA-Z0-9\\.\\_\\-\\*]+") && !equalTo(".") && !equalTo("..")
  }
  type TopicNamePattern = TopicNamePattern.Type

  object TopicConfigKey extends Subtype[String] with ExtendedSub[String] {
    implicit lazy val schema: Schema[Any, TopicConfigKey] =
      // Exposed in GraphQL as a scalar named TopicConfigKey and output as a plain string value.
      scalarSchema("TopicConfigKey", Some("String value containing a Topic configuration key"), None, None, s => StringValue(s))

    /**
     * JSON object keys become config keys via wrap; there is no assertion here to check.
     */
    implicit lazy val keyDecoder: KeyDecoder[TopicConfigKey] = KeyDecoder.decodeKeyString.map(TopicConfigKey.wrap)
  }
  type TopicConfigKey = TopicConfigKey.Type

  object BrokerConfigKey extends Subtype[String] with ExtendedSub[String]
  type BrokerConfigKey = BrokerConfigKey.Type

  object KafkaClusterId extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type KafkaClusterId = KafkaClusterId.Type

  object PartitionId extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion = greaterThanOrEqualTo(0)
  }
  type PartitionId = PartitionId.Type

  object DiskUsage extends Subtype[BigInt] with ExtendedSub[BigInt] {
    override inline def assertion = greaterThanOrEqualTo(BigInt(0))

    val zero                                    = DiskUsage.wrap(BigInt(0))
    def plus(x: DiskUsage, y: DiskUsage)        = DiskUsage.wrap(x + y)
    /**
     * Lets Sum[DiskUsage] values be folded: identity is zero and combine adds, so Sum(3), Sum(5)
     * combine to Sum(8). plus uses wrap without re-checking, which keeps non-negative inputs
     * non-negative.
     */
    implicit val DiskUsageSumCommutativeIdentity: CommutativeIdentity[Sum[DiskUsage]] =
      new CommutativeIdentity[Sum[DiskUsage]] {
        override val identity: Sum[DiskUsage] = Sum(zero)
        override def combine(l: => Sum[DiskUsage], r: => Sum[DiskUsage]): Sum[DiskUsage] = Sum(plus(l, r))
      }
  }
  type DiskUsage = DiskUsage.Type

  object Offset extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion = greaterThanOrEqualTo(0L)
    /**
     * Offset bounds: the largest Long and 0.
     */
    val MaxValue                  = Offset.wrap(Long.MaxValue)
    val zero                      = Offset.wrap(0L)
  }
  type Offset = Offset.Type

  object ConsumerGroupName extends Subtype[String] with ExtendedSub[String] {
    implicit lazy val schema: Schema[Any, ConsumerGroupName]    =
      scalarSchema(
        "ConsumerGroupName",
        Some("Consumer Group name"),
        None,
        None,
        s => StringValue(s)
      )
  }
  type ConsumerGroupName = ConsumerGroupName.Type

  object PartitionAssignor extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type PartitionAssignor = PartitionAssignor.Type

  object MemberId extends Subtype[String] with ExtendedSub[String]
  type MemberId = MemberId.Type

  object ClientId extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type ClientId = ClientId.Type

  object GroupInstanceId extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type GroupInstanceId = GroupInstanceId.Type

  object NodeId extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion = greaterThanOrEqualTo(0)
  }
  type NodeId = NodeId.Type

  object HostName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = notEqualTo("")
  }
  type HostName = HostName.Type

  object Rack extends Subtype[String] with ExtendedSub[String]
  type Rack = Rack.Type

  object PartitionsCount extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion = greaterThanOrEqualTo(1)
    /**
     * Tapir sees an integer with a minimum of 1; the mapping uses make, so values below 1 map to
     * None rather than a PartitionsCount.
     */
    given schema: TapirSchema[PartitionsCount] = schemaForInt.validate(min(1)).map(i => PartitionsCount.make(i).toOption)(PartitionsCount.unwrap)
  }
  type PartitionsCount = PartitionsCount.Type

  object ReplicationFactor extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion = greaterThanOrEqualTo(1)
  }
  type ReplicationFactor = ReplicationFactor.Type

  object TopicConfigValue extends Subtype[String] with ExtendedSub[String]

  type TopicConfigValue = TopicConfigValue.Type

  object BrokerConfigValue extends Subtype[String] with ExtendedSub[String]
  type BrokerConfigValue = BrokerConfigValue.Type

  object Skew extends Subtype[Double] with ExtendedSub[Double]
  type Skew = Skew.Type

  object LogDirPath extends Subtype[String] with ExtendedSub[String]
  type LogDirPath = LogDirPath.Type

  /**
   * Kept as a separate type from EndOffsets, though both wrap the same map, so the two cannot be
   * swapped silently. In from, a repeated TopicPartition keeps its last offset.
   */
  object BeginningOffsets extends Subtype[Map[TopicPartition, Offset]] {
    @inline def empty: BeginningOffsets                                  = wrap(Map.empty)
    @inline def from(elems: (TopicPartition, Offset)*): BeginningOffsets = wrap(Map(elems*))
  }

  type BeginningOffsets = BeginningOffsets.Type

  object EndOffsets extends Subtype[Map[TopicPartition, Offset]] {
    @inline def empty: EndOffsets                                  = wrap(Map.empty)
    @inline def from(elems: (TopicPartition, Offset)*): EndOffsets = wrap(Map(elems*))
  }

  type EndOffsets = EndOffsets.Type

  object SegmentHash extends Subtype[String] with ExtendedSub[String] {

    /**
     * SHA-256 of the UTF-8 bytes, rendered by HexFormat.of() as 64 lowercase hex characters; the
     * type parameter is not used in the computation.
     */
    private def hashString[A](s: String): SegmentHash[A] =
      SegmentHash.wrap(
        HexFormat.of().formatHex(
          MessageDigest
          .getInstance("SHA-256")
          .digest(s.getBytes("UTF-8"))
        )
      )

    /**
     * Hashes the string itself; A only records the source type in the result's signature.
     */
    def hash[A <: String](s: A): SegmentHash[A] = hashString(s)
    /**
     * Refined values are hashed through their toString rather than by unwrapping.
     */
    def hashRefined[P, A <: Refined[String, P]](s: A): SegmentHash[A] = hashString(s.toString)

    /**
     * One GraphQL scalar named SegmentHash serves every A, output as the hex string.
     */
    implicit def schema[A]: Schema[Any, SegmentHash[A]] = scalarSchema("SegmentHash", Some("Hash for Segment event"), None, None, s => StringValue(s))
  }
  /**
   * A is a phantom parameter: every SegmentHash[A] is the same SegmentHash.Type, so hashes from
   * different sources are not distinguished by the compiler.
   */
  type SegmentHash[A] = SegmentHash.Type

}
