package io.soltavio.kumu.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import io.soltavio.kumu.MainActivity
import io.soltavio.kumu.R
import io.soltavio.kumu.engine.store.EngineDb
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Opt-in ongoing notification showing when the next alarm rings. It is
 * silent: no sound, no vibration.
 */
object NextAlarmNotice {
    private const val NOTIFICATION_ID = 7002
    // Its own channel, separate from the alarm channels.
    private const val CHANNEL_ID = "kumu_next_alarm"
    /**
     * Stored as "1" when on. Any other value, or no key, counts as off.
     */
    private const val SETTING = "nextAlarmNotice"
    // Identifies what a posted notice shows, so an unchanged notice is not
    // posted again. It holds the instant and the locale.
    private const val EXTRA_KEY = "kumu_notice_key"

    fun enabled(context: Context): Boolean =
        EngineDb.get(context).setting(SETTING) == "1"

    /** Persist the choice and bring the live notice in line. */
    fun setEnabled(context: Context, on: Boolean) {
        EngineDb.get(context).setSetting(SETTING, if (on) "1" else null) // null drops the key
        refresh(context)
    }

    /**
     * Posts, updates or cancels the notice to match the nearest upcoming
     * fire time. Synchronized so concurrent refreshes don't interleave.
     */
    @Synchronized
    fun refresh(context: Context) {
        // Failures are logged, never thrown to the caller.
        runCatching {
            val nm = context.getSystemService(NotificationManager::class.java)
            val now = System.currentTimeMillis()
            // When the notice is off, nextAt is null, so an existing notice is cancelled.
            val nextAt =
                if (enabled(context)) {
                    val rows = EngineDb.get(context).all()
                    nextOf(rows.map { it.nextFire to it.snoozeUntil }, now)
                } else {
                    null
                }
            if (nextAt == null) return nm.cancel(NOTIFICATION_ID)

            val ctx = Widgets.localized(context)
            // Recreating an existing channel only updates its name. Sound and vibration keep the
            // values set when it was first created.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.channel_next_alarm),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    setSound(null, null)
                    enableVibration(false)
                },
            )
            val tz = ZoneId.systemDefault()
            val time = Instant.ofEpochMilli(nextAt).atZone(tz)
            val locale = ctx.resources.configuration.locales[0]
            // Always 24-hour, whatever the locale.
            val title = ctx.getString(R.string.next_alarm_title, DateTimeFormatter.ofPattern("HH:mm").format(time))
            val text = dayText(LocalDate.now(tz), time.toLocalDate(), locale)
            // The locale is part of the key, so a language change reposts the notice with
            // translated text.
            val wanted = "$nextAt|$locale"
            // The same instant and locale are already showing, so reposting is skipped.
            if (
                nm.activeNotifications.any {
                    it.id == NOTIFICATION_ID &&
                        it.notification.extras.getString(EXTRA_KEY) == wanted
                }
            ) {
                return
            }
            val tap =
                PendingIntent.getActivity(
                    context,
                    4,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            // Posting reuses NOTIFICATION_ID, which replaces any earlier notice.
            nm.notify(
                NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_kumu)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(true) // a standing status line, not an inbox entry
                    .setSilent(true)
                    // The time is already in the title.
                    .setShowWhen(false)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addExtras(Bundle().apply { putString(EXTRA_KEY, wanted) })
                    .setContentIntent(tap)
                    .build(),
            )
        }.onFailure { Log.w("KumuNotice", "next alarm notice skipped", it) }
    }

    /** The soonest fire time after [now], counting snoozes; a time already
     *  past is not a next. */
    fun nextOf(times: List<Pair<Long?, Long?>>, now: Long): Long? =
        times.flatMap { (next, snooze) ->
            listOfNotNull(next?.takeIf { it > now }, snooze?.takeIf { it > now })
        }.minOrNull()

    /** The weekday name within the coming week, otherwise day and month. */
    fun dayText(today: LocalDate, day: LocalDate, locale: Locale): String {
        // Example: today Monday. Monday to Sunday give the weekday name, and today gives its own
        // name. Eight days ahead gives "d MMM", for example "14 Mar". Past days also use the date
        // form.
        val days = ChronoUnit.DAYS.between(today, day)
        return if (days in 0..6) {
            day.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
        } else {
            DateTimeFormatter.ofPattern("d MMM", locale).format(day)
        }
    }
}
