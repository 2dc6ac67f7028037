package io.soltavio.kumu.engine

import android.app.AlarmManager
import android.app.LocaleManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.UserManager
import android.util.Log
import io.soltavio.kumu.MainActivity
import io.soltavio.kumu.R
import io.soltavio.kumu.engine.store.AlarmRow
import io.soltavio.kumu.engine.store.EngineDb
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit

/**
 * Home-screen widget support: what the two widgets show, and how they stay current.
 *
 *  - **Which alarm**: the rows are built from the engine's alarm table, each with its
 *    clock, its name and a label for the day it rings on.
 *
 *  - **The date work**: the rows carry their day words ready-made ("Today", "Tomorrow",
 *    a weekday or a date), computed as of the render.
 *
 *  - **The midnight tick**: because those words go stale when the date changes, the
 *    widgets arm an inexact wake shortly after the next midnight via [scheduleMidnight].
 */
object Widgets {

    /** HH:mm, 24h clock for ring times. */
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

    /** One schedule row, ready to render: the time, the name, and when it lands. */
    data class Entry(val time: String, val name: String, val whenLabel: String, val on: Boolean)

    /**
     * Every alarm with an upcoming ring, soonest first, then the ones without one.
     *
     * An alarm's next ring is the earlier of its next fire time and a snooze that has
     * not yet expired.
     */
    fun entries(context: Context, now: Long = System.currentTimeMillis()): List<Entry> {
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val all = EngineDb.get(context).all()

        // The earlier of the next fire time and an unexpired snooze; a snooze already past is
        // ignored, and null means the alarm has no upcoming ring.
        fun next(r: AlarmRow) = buildList {
            r.nextFire?.let { add(it) }
            r.snoozeUntil?.takeIf { it > now }?.let { add(it) } // a pending snooze counts as a ring
        }.minOrNull()

        // Only rows with a ring go to live, so the next(row)!! below cannot fail; off rows keep
        // the table's order.
        val (live, off) = all.partition { next(it) != null }
        return live.sortedBy(::next).map { row ->
            val fire = Instant.ofEpochMilli(next(row)!!).atZone(zone)
            Entry(
                CLOCK.format(fire),
                name(context, row.json.optString("name")),
                dayLabel(context, today, fire.toLocalDate()),
                on = true,
            )
        } + off.map { row ->
            // Alarms without an upcoming ring show their set time, in 24h numerals.
            val t = row.json.getJSONObject("time")
            // An off row must hold a time object with hour and minute, or getJSONObject and getInt
            // throw; 7 and 5 render as "07:05".
            Entry(
                "%02d:%02d".format(t.getInt("hour"), t.getInt("minute")),
                name(context, row.json.optString("name")),
                context.getString(R.string.widget_off),
                on = false,
            )
        }
    }

    /**
     * optString gives "" for a missing name, so a missing or blank name falls back to the kicker
     * string.
     */
    private fun name(context: Context, name: String): String =
        name.takeIf(String::isNotBlank) ?: context.getString(R.string.alarm_kicker)

    private fun dayLabel(context: Context, today: LocalDate, day: LocalDate): String {
        // Counts calendar days, e.g. Monday to Thursday is 3 and gives the weekday name; a past
        // day or one 7 or more days away gets a date like "5 Mar".
        val gap = ChronoUnit.DAYS.between(today, day)
        // Weekday and date names follow the locale of the context's configuration.
        val locale = context.resources.configuration.locales[0]
        return when (gap) {
            0L -> context.getString(R.string.widget_today)
            1L -> context.getString(R.string.widget_tomorrow)
            in 2L..6L -> day.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
            else -> DateTimeFormatter.ofPattern("d MMM", locale).format(day)
        }
    }

    /**
     * [context] with the app's per-app language applied to its configuration, for widget labels.
     *
     * Returns [context] unchanged before Android 13 or when no per-app language is set.
     */
    fun localized(context: Context): Context {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return context
        val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
        if (locales.isEmpty) return context
        // Copies the configuration so the context's own resources stay untouched.
        val configuration = Configuration(context.resources.configuration).apply {
            setLocales(locales)
        }
        return context.createConfigurationContext(configuration)
    }

    /** Repaint both widgets, the pause tile and the next-alarm notice. */
    fun refresh(context: Context) {
        // Does nothing while the user is still locked.
        if (!context.getSystemService(UserManager::class.java).isUserUnlocked) return
        // A failure while updating the widgets is logged and does not stop the rest.
        runCatching {
            val manager = AppWidgetManager.getInstance(context)
            for (provider in listOf(NextAlarmWidget::class.java, AlarmListWidget::class.java)) {
                val ids = manager.getAppWidgetIds(ComponentName(context, provider))
                // Nothing is sent for a widget type with no placed instances.
                if (ids.isEmpty()) continue
                context.sendBroadcast(Intent(context, provider)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        }.onFailure { Log.w("KumuWidgets", "widget refresh skipped", it) }
        // Outside runCatching, so these run even when the widget update failed.
        PauseTileService.refresh(context)
        NextAlarmNotice.refresh(context)
    }

    /** Arms an inexact wake 30 seconds after [now]'s date ends, within a five-minute window. */
    fun scheduleMidnight(context: Context, now: Long = System.currentTimeMillis()) {
        val zone = ZoneId.systemDefault()
        // The start of the next day plus 30 seconds, e.g. 23:10 gives 00:00:30, with delivery
        // allowed up to 00:05:30; atStartOfDay handles zones where midnight is skipped.
        val next = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1)
            .atStartOfDay(zone).toInstant().toEpochMilli() + 30_000L // just after the date changes
        // RTC does not wake the device, so the tick waits until it is awake; the same request code
        // and intent replace any earlier tick, leaving only one armed.
        context.getSystemService(AlarmManager::class.java)
            .setWindow(
                AlarmManager.RTC, next, 5 * 60_000L,
                PendingIntent.getBroadcast(
                    context, 5,
                    Intent(context, NextAlarmWidget::class.java).setAction(ACTION_MIDNIGHT),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
    }

    /** Opens the app; used as the tap target of the widgets. */
    fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 4, Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    const val ACTION_MIDNIGHT = "io.soltavio.kumu.WIDGETS_MIDNIGHT"
}
