package io.alrelin.core.domain.catalog

case class AlrelinDefinedLabelKey(value: AlrelinLabel) extends LabelKey {
  /**
   * For example, AutoRestartEnabled renders as "alrelin.io/AutoRestartEnabled", which
   * extractLabelKey parses back to the same key.
   */
  override def toString: String       = s"alrelin.io/${value.entryName}"
  override def isUserDefined: Boolean = false
  override def isEditable: Boolean    = value.isEditable
}
