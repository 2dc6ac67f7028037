/*
 * Describes one ring event and moves it through an Intent. forAlarm builds it from a stored alarm
 * row, an optional holiday calendar and the current time, and forPage builds a bare page. into
 * writes every field as an extra, and from reads them back under the same keys with the same
 * defaults, so one round trip keeps every value. Snooze is offered only if No Touch is off, the
 * snooze count is under its cap, and the wake time misses every skipped rest span.
 */
package io.soltavio.kumu.engine

import android.content.Intent
import io.soltavio.kumu.engine.schedule.HolidayCalendar
import io.soltavio.kumu.engine.schedule.KumuAlarm
import io.soltavio.kumu.engine.schedule.RingSettings
import io.soltavio.kumu.engine.store.AlarmRow
import java.time.DayOfWeek
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

/**
 * Everything the ringing screen needs — what to say, what to hear, and which
 * buttons to offer — resolved once, up front, into an Intent extra bundle.
 */
data class RingRequest(
    val kind: String,   // "alarm" | "reminder" | "page"
    val alarmId: String,
    val title: String,
    val text: String,
    val youtubeId: String?,
    val speakerAddress: String?,
    val snoozeAllowed: Boolean = false,
    val snoozeMinutes: Int = 5,
    val holdToStop: Boolean = false,
    val noTouch: Boolean = false,
    val test: Boolean = false,
    val youtubeListId: String? = null,
    val youtubeShuffle: Boolean = false,
    val tone: String = "dawn",
    val vibrationPattern: String = "steady",
    val customBeats: List<Long> = emptyList(),
    val torch: String = "off",
    val screenPulse: Boolean = false
) {

    // True when there is either a single video or a playlist to play.
    val hasYoutube: Boolean get() = youtubeId != null || youtubeListId != null
    /**
     * Only forPage builds requests of this kind; forAlarm never does.
     */
    val isPage: Boolean get() = kind == PAGE

    /**
     * Each putExtra returns the same Intent, so the caller gets back the Intent it passed in, now
     * filled. customBeats is stored as a LongArray because from reads it with getLongArrayExtra.
     */
    fun into(intent: Intent): Intent = intent
        .putExtra("kind", kind)
        .putExtra("alarmId", alarmId)
        .putExtra("title", title)
        .putExtra("text", text)
        .putExtra("youtubeId", youtubeId)
        .putExtra("speakerAddress", speakerAddress)
        .putExtra("snoozeAllowed", snoozeAllowed)
        .putExtra("snoozeMinutes", snoozeMinutes)
        .putExtra("holdToStop", holdToStop)
        .putExtra("noTouch", noTouch)
        .putExtra("test", test)
        .putExtra("youtubeListId", youtubeListId)
        .putExtra("youtubeShuffle", youtubeShuffle)
        .putExtra("tone", tone)
        .putExtra("vibrationPattern", vibrationPattern)
        .putExtra("customBeats", customBeats.toLongArray())
        .putExtra("torch", torch)
        .putExtra("screenPulse", screenPulse)

    companion object {
        const val ALARM = "alarm"
        const val REMINDER = "reminder"
        const val PAGE = "page"

        /**
         * What this alarm will do once it fires, in one struct. Snooze and
         * hold-to-stop come from the alarm's ring settings; No Touch is only
         * switched on inside a rest span — the calendar's answer, or Saturday
         * in the alarm's zone when the calendar has none.
         *
         * [test] marks a test ring.
         */
        fun forAlarm(
            row: AlarmRow,
            calendar: HolidayCalendar?,
            test: Boolean = false,
            now: ZonedDateTime = ZonedDateTime.now()
        ): RingRequest {
            val alarm = KumuAlarm.fromJson(row.json)
            // Bad ring settings do not stop the ring: settings parsed from an empty object are
            // used instead. A failure in KumuAlarm.fromJson still propagates.
            val settings = runCatching { RingSettings.fromAlarm(row.json) }
                .getOrElse { RingSettings.fromAlarm(JSONObject()) }

            val zone = alarm.zone ?: ZoneId.systemDefault()
            // Only the Saturday fallback uses this zoned time. The calendar is asked with epoch
            // millis, which do not depend on any zone.
            val t = now.withZoneSameInstant(zone)
            // The Saturday check applies only when calendar is null, so a calendar that answers
            // false turns No Touch off even on a Saturday.
            val restNow = calendar?.inRestSpan(now.toInstant().toEpochMilli())
                ?: (t.dayOfWeek == DayOfWeek.SATURDAY)
            val noTouch = settings.noTouchOnShabbat && restNow

            // Any stored kind other than reminder becomes alarm. For example, with snoozeMaxCount
            // 3 and snoozeCount 3, snoozeAllowed is false.
            return RingRequest(
                kind = if (alarm.kind == REMINDER) REMINDER else ALARM,
                alarmId = alarm.id,
                title = alarm.name,
                text = alarm.note,
                youtubeId = alarm.youtubeId,
                speakerAddress = alarm.speakerAddress,
                snoozeAllowed = !noTouch && settings.snoozeEnabled &&
                    row.snoozeCount < settings.snoozeMaxCount &&
                    // snoozing into a skipped rest span would fire where the
                    // calendar's skip rules say not to
                    !snoozeLandsInSkippedRest(alarm, calendar, now, settings.snoozeMinutes),
                snoozeMinutes = settings.snoozeMinutes,
                holdToStop = settings.holdToStop,
                noTouch = noTouch,
                test = test,
                youtubeListId = alarm.youtubeListId,
                youtubeShuffle = alarm.youtubeShuffle,
                tone = alarm.tone,
                vibrationPattern = alarm.vibrationPattern,
                customBeats = alarm.customBeats,
                torch = alarm.torch,
                screenPulse = alarm.screenPulse,
            )
        }

        // Returns false when there is no calendar or it gives no skip rules, because the
        // comparison with true turns null into false.
        private fun snoozeLandsInSkippedRest(
            alarm: KumuAlarm,
            calendar: HolidayCalendar?,
            now: ZonedDateTime,
            minutes: Int
        ): Boolean {
            // Turns minutes into milliseconds as a Long, so 5 minutes adds 300000 ms to now.
            val wake = now.toInstant().toEpochMilli() + minutes * 60_000L
            // Spans are half-open: a wake exactly at start counts as inside, and one exactly at
            // end does not.
            return calendar?.skipRules(alarm)?.spans?.any { (start, end) ->
                wake >= start && wake < end
            } == true
        }

        // The sender's name becomes the title, the alarmId is empty, there is no video, and every
        // other field keeps the constructor default.
        fun forPage(from: String, text: String, speakerAddress: String? = null) =
            RingRequest(PAGE, "", from, text, null, speakerAddress)

        fun from(intent: Intent?): RingRequest? {
            val i = intent ?: return null
            // An Intent without a kind extra is treated as not a ring request, and the method
            // returns null. Missing alarmId, title or text extras become empty strings.
            val kind = i.getStringExtra("kind") ?: return null
            return RingRequest(
                kind,
                i.getStringExtra("alarmId").orEmpty(),
                i.getStringExtra("title").orEmpty(),
                i.getStringExtra("text").orEmpty(),
                i.getStringExtra("youtubeId"),
                i.getStringExtra("speakerAddress"),
                i.getBooleanExtra("snoozeAllowed", false),
                i.getIntExtra("snoozeMinutes", 5),
                i.getBooleanExtra("holdToStop", false),
                i.getBooleanExtra("noTouch", false),
                i.getBooleanExtra("test", false),
                i.getStringExtra("youtubeListId"),
                i.getBooleanExtra("youtubeShuffle", false),
                i.getStringExtra("tone") ?: "dawn",
                i.getStringExtra("vibrationPattern") ?: "steady",
                i.getLongArrayExtra("customBeats")?.toList().orEmpty(),
                i.getStringExtra("torch") ?: "off",
                i.getBooleanExtra("screenPulse", false)
            )
        }
    }
}
