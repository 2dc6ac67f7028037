package io.soltavio.kumu.engine.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

/**
 * "Pause all": a pause over the days [from, until).
 * Bounded to [MAX_DAYS] so a forgotten pause can't silence alarms forever.
 */
data class PauseAll(val from: LocalDate, val until: LocalDate) {

  /** Epoch span [from marker, until marker) in [zone]. */
  fun span(zone: ZoneId): Pair<Long, Long> =
    from.atStartOfDay(zone).toInstant().toEpochMilli() to
      until.atStartOfDay(zone).toInstant().toEpochMilli()

  /** Active while the local date at [nowMs] in [zone] is before [until]. */
  fun activeAt(nowMs: Long, zone: ZoneId): Boolean =
    until > Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()

  /**
   * ISO dates, which LocalDate.parse in fromJson reads back.
   */
  fun toJson(): JSONObject = JSONObject().put("from", from.toString()).put("until", until.toString())

  companion object {
    const val MAX_DAYS = 366L

    /** Hour of day before which a moment still counts as the previous night. */
    const val NIGHT_ENDS_HOUR = 4

    fun fromJson(o: JSONObject): PauseAll {
      val p = PauseAll(LocalDate.parse(o.getString("from")), LocalDate.parse(o.getString("until")))
      // A reversed or empty range is rejected. Because until is exclusive, until equal to from
      // would cover no day.
      require(p.until > p.from) { "pause ends before it starts" }
      // A pause starting on day 0 may end on day 366 at the latest.
      require(p.until <= p.from.plusDays(MAX_DAYS)) { "pause longer than a year" }
      return p
    }

    /**
     * The day a pause armed at [nowMs] credits its day off to: arm before
     * [NIGHT_ENDS_HOUR] → today's date, arm after → tomorrow's.
     */
    fun dayOffTarget(nowMs: Long, zone: ZoneId): LocalDate {
      val local = Instant.ofEpochMilli(nowMs).atZone(zone)
      var target = local.toLocalDate()
      // From 04:00 on, the day off goes to tomorrow. For example, 03:59 targets today and 04:00
      // targets tomorrow.
      if (local.hour >= NIGHT_ENDS_HOUR) target = target.plusDays(1)
      return target
    }
  }
}
