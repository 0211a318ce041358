package io.alrelin.core.domain.catalog

import enumeratum._

sealed trait AlrelinLabel extends EnumEntry with Product with Serializable {
  def label: AlrelinDefinedLabelKey = AlrelinDefinedLabelKey(this)
  /**
   * The match must list every case object; a new AlrelinLabel without a case here gives a
   * non-exhaustive match warning.
   */
  def isEditable: Boolean = this match {
    case AlrelinLabel.Application            => false
    case AlrelinLabel.ApplicationInstance    => false
    case AlrelinLabel.Description            => true
    case AlrelinLabel.AutoRestartEnabled     => true
    case AlrelinLabel.AutoRestartFrequency   => true
    case AlrelinLabel.`Description.Editable` => false
  }
}
object AlrelinLabel extends Enum[AlrelinLabel] with CirceEnum[AlrelinLabel] {

  case object Application         extends AlrelinLabel
  case object ApplicationInstance extends AlrelinLabel
  case object Description         extends AlrelinLabel
  case object AutoRestartEnabled  extends AlrelinLabel
  case object AutoRestartFrequency  extends AlrelinLabel
  /**
   * Backquoted so the entryName keeps the dot, giving the key alrelin.io/Description.Editable.
   */
  case object `Description.Editable` extends AlrelinLabel

  override val values: IndexedSeq[AlrelinLabel] = findValues
}
