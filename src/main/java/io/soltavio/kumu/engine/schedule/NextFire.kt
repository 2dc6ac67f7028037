package io.soltavio.kumu.engine.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Given an alarm and "now", returns when it next fires, or null if never
 * (disabled, its count used up, past its UNTIL date or last date, or
 * nothing within [HORIZON_DAYS]).
 *
 * A time already past today does not fire today; the search goes on with
 * the following days.
 *
 * Clock times are read in the alarm's own [KumuAlarm.zone], falling back
 * to the phone's zone.
 *
 * [skipDates] never ring; an occurrence inside one of the half-open
 * epoch-ms [skipSpans] is skipped and the search goes on with the next day.
 */
object NextFire {

    /** Days searched ahead; nothing found within them means "never". */
    private const val HORIZON_DAYS = 800L

    /** Origin of the week count used for every-other-week parity. */
    private val EPOCH: LocalDate = LocalDate.of(1970, 1, 1)

    fun of(
        alarm: KumuAlarm,
        nowMs: Long,
        phoneZone: ZoneId,
        skipDates: Set<LocalDate> = emptySet(),
        skipSpans: List<Pair<Long, Long>> = emptyList(),
    ): Long? {
        val zone = alarm.zone ?: phoneZone
        if (!alarm.enabled) return null
        (alarm.end as? KumuAlarm.End.Count)?.let { if (alarm.firedCount >= it.count) return null }

        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val time = LocalTime.of(alarm.hour, alarm.minute)
        val until = (alarm.end as? KumuAlarm.End.Until)?.date
        val lastDay = lastDate(alarm)

        // Day 0 is today in the alarm's zone, so a time later today can still fire today.
        for (i in 0 until HORIZON_DAYS) {
            val date = today.plusDays(i)
            // UNTIL is inclusive. Days only increase, so the first day past it ends the search.
            until?.let { if (date > it) return null }
            // Past the rule's last occurrence date nothing rings anymore.
            lastDay?.let { if (date > it) return null }
            // Paused alarms ring again from the pause's end date on.
            val paused = alarm.pausedUntil
            // The pause's end date itself rings.
            if (paused != null && date < paused) continue
            if (date in skipDates) continue
            if (!ringsOn(alarm, date)) continue
            // A time in a daylight-saving gap moves forward by the gap, so 02:30 becomes 03:30. In
            // an overlap the earlier offset is used.
            val firesAt = ZonedDateTime.of(date, time, zone).toInstant().toEpochMilli()
            // An occurrence due exactly at nowMs is not returned again.
            if (firesAt <= nowMs) continue
            // Spans are half-open, so a time equal to a span's end still rings.
            if (skipSpans.any { (start, end) -> firesAt in start until end }) continue
            return firesAt
        }
        return null
    }

    private fun ringsOn(alarm: KumuAlarm, day: LocalDate): Boolean {
        // Extra dates ring whatever the rule says, even before its start date.
        if (day in alarm.extraDates) return true
        return when (val s = alarm.schedule) {
            is KumuAlarm.Schedule.Once -> s.date == null || s.date == day
            is KumuAlarm.Schedule.Weekly -> {
                val dow = day.dayOfWeek.value % 7 // 0=Sun … 6=Sat
                day >= s.startDate && dow in s.days &&
                    // Anything but weekly rings every other week, counted
                    // from the week of the start date.
                    (s.everyWeeks == 1 ||
                        Math.floorMod(weekIndex(day) - weekIndex(s.startDate), 2L) == 0L)
            }
            // In short months a day past the month's end rings on its last day.
            is KumuAlarm.Schedule.Monthly -> day.dayOfMonth == minOf(s.dayOfMonth, day.lengthOfMonth())
            is KumuAlarm.Schedule.Dates -> day in s.dates
        }
    }

    /** The final occurrence date of a one-time or date-list rule, extra dates included. */
    private fun lastDate(alarm: KumuAlarm): LocalDate? {
        val fromRule: Set<LocalDate> = when (val s = alarm.schedule) {
            is KumuAlarm.Schedule.Dates -> s.dates
            is KumuAlarm.Schedule.Once -> s.date?.let { setOf(it) }
            else -> null
        } ?: return null
        return (fromRule + alarm.extraDates).maxOrNull()
    }

    /**
     * Day 0 is Thursday 1970-01-01. Saturday 01-03 gives (2+4)/7 = 0 and Sunday 01-04 gives
     * (3+4)/7 = 1, so the index changes on Sunday.
     */
    private fun weekIndex(day: LocalDate): Long =
        Math.floorDiv(ChronoUnit.DAYS.between(EPOCH, day) + 4, 7) // +4: weeks start on Monday
}
