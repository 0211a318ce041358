/*
 * Turns an optional client-identification header value into a client type and optional version,
 * falling back to Unknown with no version whenever the value cannot be matched.
 */
package io.alrelin.analytics

import enumeratum.{Enum, EnumEntry}

final case class ApiClient(`type`: ApiClientType, version: Option[String])

object ApiClient {

  val headerName = "X-CDK-CLIENT"

  /**
   * Splits on "/": "cli/2.1" gives CLI with Some("2.1"), "TF" gives TF with None, while a missing
   * header, three parts or an unrecognised name give Unknown, dropping any version.
   */
  def fromCdkClientHeader(header: Option[String]): ApiClient = {
    header.map(_.split("/").toList).getOrElse(List.empty[String]) match {
      case clientType :: clientVersion :: Nil =>
        ApiClientType
          .withNameInsensitiveOption(clientType)
          .map(t => ApiClient(t, Some(clientVersion)))
          .getOrElse(ApiClient(ApiClientType.Unknown, None))
      case clientType :: Nil =>
        ApiClient(ApiClientType.withNameInsensitiveOption(clientType).getOrElse(ApiClientType.Unknown), None)
      case _ => ApiClient(ApiClientType.Unknown, None)
    }
  }
}

sealed trait ApiClientType extends EnumEntry
object ApiClientType extends Enum[ApiClientType] {
  case object CLI      extends ApiClientType
  case object TF       extends ApiClientType
  case object Frontend extends ApiClientType
  case object Unknown  extends ApiClientType

  /**
   * findValues gathers the case objects above, against which names are matched case-insensitively.
   */
  override def values: IndexedSeq[ApiClientType] = findValues
}
