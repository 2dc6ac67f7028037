/*
 * Turns one alarm JSON object into an immutable KumuAlarm and validates it along the way, so a
 * returned value meets every range checked here. fromJson reads the required sections (time, skip,
 * schedule, end, extraDates) with throwing getters. It reads the optional sections (effects,
 * sound, output) with opt getters that fall back to defaults. The schedule and end objects are
 * dispatched on their "type" string to private helpers that build the sealed variants, and dates()
 * is shared by extraDates and the "dates" schedule. Any bad field ends in an exception, never a
 * partially filled alarm.
 */
package io.soltavio.kumu.engine.schedule

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * A parsed view of one alarm JSON entry.
 *
 * Schedule kinds:
 *  - WEEKLY: [days] are day indices 0..6; [everyWeeks] is 1 or 2; anchored on [startDate].
 *  - ONCE: [date] may be null.
 *  - DATES: a non-empty set of [dates].
 *  - MONTHLY: the [dayOfMonth] (1..31).
 *  - END: [End.Count] (at least 1), [End.Until] a date, or [End.Never].
 */
data class KumuAlarm(
    val id: String,
    val kind: String, // "alarm" | "reminder"
    val name: String,
    val note: String,
    val hour: Int,
    val minute: Int,
    val schedule: Schedule,
    val extraDates: Set<LocalDate>,
    val end: End,
    val firedCount: Int,
    val enabled: Boolean,
    val pausedUntil: LocalDate?,
    val skipShabbat: Boolean,
    val skipHolidays: Boolean,
    val skipCholHamoed: Boolean,
    val tone: String,
    val vibrationPattern: String,
    val customBeats: List<Long>,
    val sunriseMinutes: Int,
    val sunriseChargingOnly: Boolean,
    val torch: String,
    val screenPulse: Boolean,
    val youtubeId: String?,
    val youtubeListId: String?,
    val youtubeShuffle: Boolean,
    val speakerAddress: String?,
    val zone: ZoneId?,
) {
    /**
     * Sealed, so a Kotlin when over Schedule is exhaustive without an else branch; schedule() maps
     * the type strings weekly, once, dates and monthly onto these four variants.
     */
    sealed interface Schedule {
        /**
         * days is a Set, so duplicate indices in the JSON array, such as [1,1,3], collapse to
         * {1,3}.
         */
        data class Weekly(val days: Set<Int>, val everyWeeks: Int, val startDate: LocalDate) : Schedule
        data class Once(val date: LocalDate?) : Schedule
        data class Dates(val dates: Set<LocalDate>) : Schedule
        data class Monthly(val dayOfMonth: Int) : Schedule
    }

    /**
     * end() maps the type strings count, until and never onto these variants; Never is a singleton
     * object, so it compares equal across alarms.
     */
    sealed interface End {
        data object Never : End
        data class Count(val count: Int) : End
        data class Until(val date: LocalDate) : End
    }

    companion object {
        /**
         * Parse and validate one alarm entry. Throws [IllegalArgumentException]
         * or a JSON exception on any malformed or out-of-range field.
         */
        fun fromJson(o: JSONObject): KumuAlarm {
            // time and skip use getJSONObject, so if either is absent a JSONException is thrown;
            // effects and sound use opt getters and may be null, which the ?. chains below turn
            // into defaults.
            val time = o.getJSONObject("time")
            val skip = o.getJSONObject("skip")
            // With no effects object, sunriseChargingOnly still defaults to true, while
            // screenPulse defaults to false, torch to "off" and sunriseMinutes to 0.
            val effects = o.optJSONObject("effects")
            // tone becomes "dawn" when sound is null, when tone is missing, or when it is blank
            // such as "  "; youtubeId and youtubeListId are read only when sound's type matches
            // youtube or youtubePlaylist respectively.
            val sound = o.optJSONObject("sound")
            // Named arguments are evaluated in the order written, so the first invalid field in
            // this list decides which exception is thrown.
            return KumuAlarm(
                id = o.getString("id").also { if (it.isEmpty()) throw IllegalArgumentException("id is empty") },
                kind = o.getString("kind")
                    .also { if (it != "alarm" && it != "reminder") throw IllegalArgumentException("kind $it") },
                name = o.getString("name"),
                note = o.optString("note", ""),
                hour = time.getInt("hour").also { if (it !in 0..23) throw IllegalArgumentException("hour $it") },
                minute = time.getInt("minute").also { if (it !in 0..59) throw IllegalArgumentException("minute $it") },
                schedule = schedule(o.getJSONObject("schedule")),
                extraDates = dates(o.getJSONArray("extraDates")),
                end = end(o.getJSONObject("end")),
                firedCount = o.getInt("firedCount"),
                enabled = o.getBoolean("enabled"),
                pausedUntil = if (o.isNull("pausedUntil")) null else LocalDate.parse(o.getString("pausedUntil")),
                skipShabbat = skip.getBoolean("shabbat"),
                skipHolidays = skip.getBoolean("holidays"),
                skipCholHamoed = skip.optBoolean("cholHamoed", false),
                tone = sound?.optString("tone", "dawn")?.ifBlank { "dawn" } ?: "dawn",
                vibrationPattern = effects?.optString("vibration", "steady") ?: "steady",
                customBeats = effects?.optJSONArray("customBeats")
                    ?.let { a -> (0 until a.length()).map { a.getLong(it) } } ?: emptyList(),
                sunriseMinutes = effects?.optJSONObject("sunrise")?.optInt("minutes", 0) ?: 0,
                sunriseChargingOnly = effects?.optJSONObject("sunrise")?.optBoolean("chargingOnly", true) ?: true,
                torch = effects?.optString("torch", "off") ?: "off",
                screenPulse = effects?.optBoolean("screenPulse", false) ?: false,
                youtubeId = sound?.takeIf { it.optString("type") == "youtube" }?.getString("videoId"),
                youtubeListId = sound?.takeIf { it.optString("type") == "youtubePlaylist" }?.getString("listId"),
                youtubeShuffle = sound?.optBoolean("shuffle") ?: false,
                speakerAddress = o.optJSONObject("output")
                    ?.takeIf { it.optString("type") == "speaker" }?.getString("address"),
                zone = if (!o.isNull("zone") && o.has("zone")) ZoneId.of(o.getString("zone")) else null,
            )
        }

        /**
         * run makes the getters below act on the schedule object; an unrecognised type throws with
         * the type read a second time for the message.
         */
        private fun schedule(s: JSONObject): Schedule = s.run {
            when (getString("type")) {
                "weekly" -> Schedule.Weekly(
                    days = getJSONArray("days").let { a ->
                        val v = (0 until a.length()).map { a.getInt(it) }.toSet()
                        // Rejects an empty set or any index outside 0..6; for example [0,7] throws
                        // with message "days [0, 7]".
                        if (v.isEmpty() || v.any { it !in 0..6 }) throw IllegalArgumentException("days $v")
                        v
                    },
                    everyWeeks = getInt("everyWeeks").also { if (it !in 1..2) throw IllegalArgumentException("everyWeeks $it") },
                    startDate = LocalDate.parse(getString("startDate")),
                )
                "once" -> Schedule.Once(if (isNull("date")) null else LocalDate.parse(getString("date")))
                "dates" -> {
                    // A set is non-empty exactly when the source array was, so only an empty
                    // "dates" array reaches the throw below.
                    val d = dates(getJSONArray("dates"))
                    if (d.isEmpty()) throw IllegalArgumentException("no dates")
                    Schedule.Dates(d)
                }
                "monthly" -> Schedule.Monthly(getInt("dayOfMonth").also { if (it !in 1..31) throw IllegalArgumentException("dayOfMonth $it") })
                else -> throw IllegalArgumentException("unknown schedule type ${getString("type")}")
            }
        }

        /**
         * Same dispatch pattern as schedule(); a count of 0 or less is rejected when parsing, so
         * End.Count always holds at least 1.
         */
        private fun end(e: JSONObject): End = e.run {
            when (getString("type")) {
                "count" -> End.Count(getInt("count").also { if (it < 1) throw IllegalArgumentException("count $it") })
                "until" -> End.Until(LocalDate.parse(getString("date")))
                "never" -> End.Never
                else -> throw IllegalArgumentException("unknown end type ${getString("type")}")
            }
        }

        /**
         * Each element must be an ISO date string that LocalDate.parse accepts, otherwise it
         * throws; duplicates collapse through toSet, and an empty array gives an empty set, which
         * extraDates accepts.
         */
        private fun dates(a: JSONArray): Set<LocalDate> =
            (0 until a.length()).map { LocalDate.parse(a.getString(it)) }.toSet()
    }
}
