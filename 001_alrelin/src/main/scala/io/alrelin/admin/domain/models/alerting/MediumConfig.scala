/*
 * Holds the per-medium connection settings for alerting (a Slack token or a Teams hook URL), maps
 * each settings value to its Medium kind, and gives them a circe JSON codec.
 */
package io.alrelin.admin.domain.models.alerting

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.primitives.types.Url
import io.alrelin.primitives.types.circe.urlCodec

sealed trait MediumConfig {
  /**
   * Each subclass maps to exactly one Medium, so a new MediumConfig subclass needs a case here
   * too; the sealed trait lets the compiler warn if it is missing.
   */
  def medium: Medium =
    this match {
      case _: SlackConfig => Medium.Slack
      case _: TeamsConfig => Medium.Teams
    }
}

object MediumConfig {
  /**
   * With circe's default configuration, each subtype is wrapped in an object keyed by its class
   * name, e.g. {"SlackConfig":{"token":"x"}}; the imported urlCodec handles hookUrl.
   */
  final implicit val mediumConfigCodec: Codec[MediumConfig] = ConfiguredCodec.derived(using Configuration.default)
}

final case class SlackConfig(token: String)   extends MediumConfig
final case class TeamsConfig(hookUrl: Url)    extends MediumConfig
