package io.soltavio.kumu.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import io.soltavio.kumu.engine.schedule.HolidayCalendar
import io.soltavio.kumu.engine.schedule.KumuAlarm
import io.soltavio.kumu.engine.schedule.NextFire
import io.soltavio.kumu.engine.schedule.PauseAll
import io.soltavio.kumu.engine.schedule.RingLifecycle
import io.soltavio.kumu.engine.schedule.Sunrise
import io.soltavio.kumu.engine.store.AlarmRow
import io.soltavio.kumu.engine.store.EngineDb
import io.soltavio.kumu.engine.store.HistoryRow
import java.time.ZoneId
import org.json.JSONObject

/**
 * Arms each stored alarm with AlarmManager and runs what happens when one fires: the ring, the
 * count, the history and the next occurrence. The global pause and the city are kept here too.
 */
object Scheduler {
    private const val PAUSE = "pauseAll"
    private const val CITY = "city"

    /** Told whenever the global pause changes. */
    @Volatile
    var onPauseChanged: (() -> Unit)? = null

    /** What [apply] armed: the next fire (null when the alarm never fires again) and whether exactly. */
    data class Armed(val nextFire: Long?, val exact: Boolean)

    /** Stores and arms one alarm. A malformed alarm throws before anything is stored. */
    fun apply(context: Context, json: JSONObject): Armed {
        val alarm = KumuAlarm.fromJson(json)
        val armed = arm(context, EngineDb.get(context).upsert(alarm.id, json), System.currentTimeMillis())
        Widgets.refresh(context)
        return armed
    }

    fun remove(context: Context, id: String) {
        val db = EngineDb.get(context)
        db.byId(id)?.let { cancel(context, it.code) }
        db.delete(id)
        Widgets.refresh(context)
    }

    /**
     * Arms every stored alarm again. A row whose armed time went by unseen (the phone was off)
     * rings now while it is within the grace, else it is recorded as missed.
     */
    fun rescheduleAll(context: Context) {
        val now = System.currentTimeMillis()
        for (row in EngineDb.get(context).all()) {
            runCatching {
                val armedFor = armedFor(row)
                when (RingLifecycle.overdue(armedFor, now)) {
                    RingLifecycle.Overdue.RingNow -> ring(context, row, armedFor!!, armedFor == row.snoozeUntil, now)
                    RingLifecycle.Overdue.Missed -> missed(context, row, armedFor!!, now)
                    RingLifecycle.Overdue.None -> arm(context, row, now)
                }
            }.onFailure { Log.e(TAG, "re-arm of ${row.id} failed", it) }
        }
        Widgets.refresh(context)
    }

    fun pauseAll(context: Context): PauseAll? =
        EngineDb.get(context).setting(PAUSE)?.let { PauseAll.fromJson(JSONObject(it)) }

    /** A null pause lifts it. */
    fun setPauseAll(context: Context, pause: PauseAll?) {
        EngineDb.get(context).setSetting(PAUSE, pause?.toJson()?.toString())
        rescheduleAll(context)
        onPauseChanged?.invoke()
    }

    fun city(context: Context): String = EngineDb.get(context).setting(CITY) ?: HolidayCalendar.DEFAULT_CITY

    fun setCity(context: Context, city: String) {
        require(city in HolidayCalendar.CITIES) { "unknown city $city" }
        EngineDb.get(context).setSetting(CITY, city)
        rescheduleAll(context)
    }

    fun testRequest(context: Context, id: String): RingRequest? =
        EngineDb.get(context).byId(id)?.let { RingRequest.forAlarm(it, HolidayCalendar.get(context), test = true) }

    /** The sunrise trigger of the alarm [code] that rings at [ringAt]. */
    fun onSunrise(context: Context, code: Int, ringAt: Long) {
        val row = EngineDb.get(context).byCode(code) ?: return
        // The alarm was moved or removed since the trigger was set.
        if (row.nextFire != ringAt) return
        val charging = context.getSystemService(BatteryManager::class.java).isCharging
        val alarm = KumuAlarm.fromJson(row.json)
        when (val decision = Sunrise.onTrigger(System.currentTimeMillis(), ringAt, charging, alarm.sunriseChargingOnly)) {
            is Sunrise.Decision.Show -> context.startActivity(SunriseActivity.intent(context, code, decision.ringAt))
            is Sunrise.Decision.Later -> set(context, decision.at, sunriseIntent(context, code, ringAt))
            Sunrise.Decision.Skip -> Unit
        }
    }

    /** The alarm trigger of the alarm [code], set for [ringAt]. */
    fun onFire(context: Context, code: Int, ringAt: Long, snooze: Boolean) {
        val row = EngineDb.get(context).byCode(code) ?: return
        // A trigger that no longer matches its row was replaced and is ignored.
        if ((if (snooze) row.snoozeUntil else row.nextFire) != ringAt) return
        val now = System.currentTimeMillis()
        if (RingLifecycle.overdue(ringAt, now) == RingLifecycle.Overdue.Missed) missed(context, row, ringAt, now)
        else ring(context, row, ringAt, snooze, now)
        Widgets.refresh(context)
    }

    /** Snooze from the ring screen or its notification: counts it and arms the snooze wake. */
    fun snooze(context: Context, request: RingRequest) =
        settle(context, request, "snoozed") { row, now -> row.snoozeCount + 1 to now + request.snoozeMinutes * 60_000L }

    /** Stop from the ring screen or its notification: clears the snooze and its count. */
    fun stop(context: Context, request: RingRequest) = settle(context, request, "stopped") { _, _ -> 0 to null }

    /** Records how a ring ended; a test ring or a page changes nothing here. */
    private fun settle(
        context: Context,
        request: RingRequest,
        action: String,
        snooze: (AlarmRow, Long) -> Pair<Int, Long?>,
    ) {
        if (request.test || request.isPage) return
        val row = EngineDb.get(context).byId(request.alarmId) ?: return
        val now = System.currentTimeMillis()
        val (count, until) = snooze(row, now)
        EngineDb.get(context).setSnoozeCount(row.id, count)
        record(context, row, null, now, action)
        arm(context, row.copy(snoozeUntil = until), now)
        Widgets.refresh(context)
    }

    /** The earlier of the next fire and the snooze: the time the row's trigger is set for. */
    private fun armedFor(row: AlarmRow): Long? = listOfNotNull(row.nextFire, row.snoozeUntil).minOrNull()

    private fun ring(context: Context, row: AlarmRow, ringAt: Long, snooze: Boolean, now: Long) {
        val request = RingRequest.forAlarm(row, HolidayCalendar.get(context))
        if (request.kind == RingRequest.REMINDER) Reminders.post(context, request)
        else RingService.start(context, request)
        // A snooze rings the same occurrence again, so only the first ring counts.
        val json = if (snooze) row.json else RingLifecycle.afterFire(row.json)
        EngineDb.get(context).update(row.id, json)
        record(context, row, ringAt, now, "rang")
        // The next occurrence comes after the one that rang.
        arm(context, row.copy(json = json), maxOf(now, ringAt))
    }

    private fun missed(context: Context, row: AlarmRow, ringAt: Long, now: Long) {
        Log.w(TAG, "alarm ${row.id} for $ringAt was missed")
        record(context, row, ringAt, now, "missed")
        arm(context, row, now)
    }

    private fun record(context: Context, row: AlarmRow, scheduledFor: Long?, now: Long, action: String) =
        EngineDb.get(context).addHistory(HistoryRow(row.id, row.json.optString("name"), scheduledFor, now, action))

    /** Computes, stores and sets the row's next trigger; a snooze already past is dropped. */
    private fun arm(context: Context, row: AlarmRow, now: Long): Armed {
        val alarm = KumuAlarm.fromJson(row.json)
        val zone = ZoneId.systemDefault()
        val rules = HolidayCalendar.get(context)?.skipRules(alarm)
        val pause = pauseAll(context)?.span(alarm.zone ?: zone)
        val next = NextFire.of(
            alarm, now, zone,
            rules?.dates.orEmpty(),
            rules?.spans.orEmpty() + listOfNotNull(pause),
        )
        val snooze = row.snoozeUntil?.takeIf { it > now }
        EngineDb.get(context).setTimes(row.id, next, snooze)
        cancel(context, row.code)
        val at = listOfNotNull(next, snooze).minOrNull() ?: return Armed(null, exact(context))
        val exact = set(
            context, at,
            PendingIntent.getBroadcast(
                context, row.code,
                Intent(context, Receiver::class.java)
                    .putExtra(EXTRA_CODE, row.code)
                    .putExtra(EXTRA_RING_AT, at)
                    .putExtra(EXTRA_SNOOZE, at == snooze),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
            alarmClock = true,
        )
        if (next != null) {
            Sunrise.startAt(next, alarm.sunriseMinutes, now)?.let { set(context, it, sunriseIntent(context, row.code, next)) }
        }
        return Armed(next, exact)
    }

    private fun sunriseIntent(context: Context, code: Int, ringAt: Long): PendingIntent =
        PendingIntent.getBroadcast(
            context, code,
            Intent(context, SunriseReceiver::class.java).putExtra(EXTRA_CODE, code).putExtra(EXTRA_RING_AT, ringAt),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun cancel(context: Context, code: Int) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        for (target in listOf(Receiver::class.java, SunriseReceiver::class.java)) {
            PendingIntent.getBroadcast(
                context, code, Intent(context, target),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
            )?.let { alarms.cancel(it); it.cancel() }
        }
    }

    private fun exact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /** Sets [operation] for [at], exactly where the app may; returns whether it was exact. */
    private fun set(context: Context, at: Long, operation: PendingIntent, alarmClock: Boolean = false): Boolean {
        val alarms = context.getSystemService(AlarmManager::class.java)
        val exact = exact(context)
        when {
            !exact -> alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
            alarmClock -> alarms.setAlarmClock(AlarmManager.AlarmClockInfo(at, Widgets.openApp(context)), operation)
            else -> alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        }
        return exact
    }

    /** The alarm triggers, and the boot that arms them again. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED -> rescheduleAll(context)
                else -> onFire(
                    context,
                    intent.getIntExtra(EXTRA_CODE, -1),
                    intent.getLongExtra(EXTRA_RING_AT, 0L),
                    intent.getBooleanExtra(EXTRA_SNOOZE, false),
                )
            }
        }
    }
}
