package io.soltavio.kumu.engine.schedule

import android.content.Context
import android.util.Log
import io.soltavio.kumu.engine.Scheduler
import io.soltavio.kumu.engine.TAG
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Jewish-calendar rest data for one city, read from the bundled asset
 * `<city>.json`:
 *
 * - `skipCholHamoed` → the [cholHamoed] dates,
 * - `skipShabbat` / `skipHolidays` → the [spans], half-open epoch-ms
 *   intervals tagged Shabbat and/or Yom Tov.
 *
 * The asset carries its `to` date; past the end of its coverage
 * [inRestSpan] returns `null`.
 */
class HolidayCalendar(json: JSONObject) {

    /** Epoch ms of the UTC start of the day after `to` — where the asset's coverage ends. */
    private val coveredUntil: Long =
        LocalDate.parse(json.getString("to")).plusDays(1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    val spans: List<Span> = json.getJSONArray("spans").let { a ->
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // Kind tags other than "shabbat" and "yomtov" are dropped, so a span with neither flag
            // never matches in skipRules.
            val kinds = o.getJSONArray("kinds").let { k ->
                (0 until k.length()).map { k.getString(it) }.toSet()
            }
            Span(
                start = o.getLong("start"),
                end = o.getLong("end"),
                shabbat = "shabbat" in kinds,
                yomTov = "yomtov" in kinds,
            )
        }
    }

    /**
     * Duplicate dates collapse into one entry.
     */
    val cholHamoed: Set<LocalDate> = json.getJSONArray("cholHamoed").let { a ->
        (0 until a.length()).map { LocalDate.parse(a.getString(it)) }.toSet()
    }

    /** A rest interval `[start, end)` in epoch ms: Shabbat, Yom Tov or both. */
    data class Span(val start: Long, val end: Long, val shabbat: Boolean, val yomTov: Boolean)

    /** Skip rules for [NextFire.of], resolved from one alarm's flags. */
    data class SkipRules(val dates: Set<LocalDate>, val spans: List<Pair<Long, Long>>)

    /**
     * A span tagged both Shabbat and Yom Tov is kept once if either skip flag applies. Chol Hamoed
     * skips whole dates, not intervals.
     */
    fun skipRules(alarm: KumuAlarm): SkipRules = SkipRules(
        dates = if (alarm.skipCholHamoed) cholHamoed else emptySet(),
        spans = spans.filter {
            (alarm.skipShabbat && it.shabbat) || (alarm.skipHolidays && it.yomTov)
        }.map { it.start to it.end },
    )

    /**
     * Whether [atMs] falls in a rest interval, or null once past coverage.
     */
    fun inRestSpan(atMs: Long): Boolean? =
        if (atMs >= coveredUntil) null
        else spans.any { atMs in it.start until it.end }

    companion object {
        /** City used when the chosen one can't be read. */
        const val DEFAULT_CITY = "tel-aviv"

        /** City ids shipped as assets. */
        val CITIES = listOf("jerusalem", "tel-aviv", "haifa", "tiberias", "beer-sheva", "eilat")

        /**
         * Only successful loads are stored, so a city that failed is read again on the next call.
         */
        private val cached = ConcurrentHashMap<String, HolidayCalendar>()

        /** Calendar for the chosen city; null if its asset can't be read or parsed. */
        fun get(context: Context): HolidayCalendar? =
            load(context, runCatching { Scheduler.city(context) }.getOrElse { DEFAULT_CITY })

        /** Calendar for a specific [city], cached per city. */
        fun load(context: Context, city: String): HolidayCalendar? {
            cached[city]?.let { return it }
            // The second lookup under the lock keeps two threads from parsing the same asset
            // twice.
            synchronized(this) {
                cached[city]?.let { return it }
                // A missing asset, bad JSON or an unparsable date is logged and yields null.
                return runCatching {
                    HolidayCalendar(
                        JSONObject(context.assets.open("$city.json").bufferedReader().use { it.readText() }),
                    )
                }.onFailure { Log.e(TAG, "holiday calendar for $city unavailable", it) }
                    .getOrNull()
                    ?.also { cached[city] = it }
            }
        }
    }
}
