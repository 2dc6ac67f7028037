package io.soltavio.kumu.engine.store

/** One history entry. */
data class HistoryRow(
  val alarmId: String,
  val name: String,
  /** When it was due, if known. */
  val scheduledFor: Long?,
  /** When the row was recorded. */
  val at: Long,
  /** The recorded action. */
  val action: String,
)
