/*
 * Covers the scheduler through the bridge and AlarmManager: apply, rejection, remove, pause-all,
 * firing, missed and stale triggers, boot, the sunrise pre-alarm and calendar skip rules.
 * trigger() finds a pending alarm by the receiver class its PendingIntent targets, and fire()
 * hands that saved intent to a fresh Scheduler.Receiver. Stored times are read back from EngineDb
 * and compared as dates in the system zone.
 */
package io.soltavio.kumu.engine

import android.app.AlarmManager
import android.content.Intent
import android.os.BatteryManager
import io.soltavio.kumu.alarmJson
import io.soltavio.kumu.engine.store.EngineDb
import io.soltavio.kumu.host.Host
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SchedulerTest {
    private val host = Host().start()
    private val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))

    private fun apply(alarm: JSONObject) = host.call("apply", JSONObject().put("alarm", alarm))
    private fun listed() = host.call("list").getJSONObject("data").getJSONArray("alarms")
    private fun nextFire(id: String) = EngineDb.get(host.app).byId(id)!!.nextFire
    private fun history() = host.call("history").getJSONObject("data").getJSONArray("entries")
    /**
     * Matches the class name of the saved intent's component and gives null when no pending alarm
     * targets that receiver.
     */
    private fun trigger(receiver: Class<*>) =
        alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation!!).savedIntent.component?.className == receiver.name }
    private fun date(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Delivers the alarm trigger that AlarmManager holds, as it would at its time. */
    private fun fire() = Scheduler.Receiver().onReceive(host.app, shadowOf(trigger(Scheduler.Receiver::class.java)!!.operation!!).savedIntent)

    @Test
    fun applyStoresAndArmsExactlyWhereAllowedAndListShowsIt() {
        // Denied exact alarms give exact false and a trigger without alarmClockInfo. Once they are
        // allowed, the trigger is an alarm clock at the returned nextFire.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(apply(alarmJson("a0")).getJSONObject("data").getBoolean("exact"))
        assertNull(trigger(Scheduler.Receiver::class.java)!!.alarmClockInfo)
        // Removes a0, so firstOrNull below finds only a1's trigger.
        host.call("remove", JSONObject().put("id", "a0"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val data = apply(alarmJson("a1")).getJSONObject("data")
        assertTrue(data.getBoolean("exact"))
        val next = data.getLong("nextFire")
        assertEquals(next, trigger(Scheduler.Receiver::class.java)!!.alarmClockInfo!!.triggerTime)
        val row = listed().getJSONObject(0)
        assertEquals("a1", row.getJSONObject("alarm").getString("id"))
        assertEquals(next, row.getLong("nextFire"))
        assertFalse(row.getBoolean("fromCloud"))
    }

    @Test
    fun malformedAlarmIsRejectedAndNotStored() {
        val answer = apply(alarmJson("bad", hour = 25))
        assertEquals("invalid alarm: hour 25", answer.getJSONObject("error").getString("message"))
        assertEquals(0, listed().length())
    }

    @Test
    fun removeDeletesAndCancels() {
        apply(alarmJson("a1"))
        host.call("remove", JSONObject().put("id", "a1"))
        assertEquals(0, listed().length())
        // remove must cancel the pending trigger as well as delete the row.
        assertNull(trigger(Scheduler.Receiver::class.java))
    }

    @Test
    fun pauseMovesEveryNextFireAndIsAnnounced() {
        host.listen("pauseChanged")
        // The pause runs from the next fire day to two days later, and the next fire lands on the
        // until day itself.
        val day = date(apply(alarmJson("a1")).getJSONObject("data").getLong("nextFire"))
        val pause = JSONObject().put("from", day.toString()).put("until", day.plusDays(2).toString())
        host.call("setPauseAll", JSONObject().put("pause", pause))
        assertTrue(host.messages.any { host.eventOf(it) == "pauseChanged" })
        assertEquals(day.plusDays(2), date(nextFire("a1")!!))
        assertEquals(pause.toString(), host.call("pauseAll").getJSONObject("data").getJSONObject("pause").toString())
        // from equal to until is rejected, so until must fall after from.
        val reversed = JSONObject().put("from", day.toString()).put("until", day.toString())
        assertEquals(
            "invalid pause: pause ends before it starts",
            host.call("setPauseAll", JSONObject().put("pause", reversed)).getJSONObject("error").getString("message"),
        )
    }

    @Test
    fun fireRingsCountsRecordsAndArmsTheNextOccurrence() {
        val first = apply(alarmJson("a1")).getJSONObject("data").getLong("nextFire")
        // One delivery starts a non-test ring, sets firedCount to 1, arms the next day for this
        // every-day alarm, and logs rang with the time it was scheduled for.
        fire()
        val ring = RingRequest.from(shadowOf(host.app).nextStartedService)!!
        assertEquals("a1", ring.alarmId)
        assertFalse(ring.test)
        assertEquals(1, EngineDb.get(host.app).byId("a1")!!.json.getInt("firedCount"))
        assertEquals(date(first).plusDays(1), date(nextFire("a1")!!))
        val entry = history().getJSONObject(0)
        assertEquals("rang", entry.getString("action"))
        assertEquals(first, entry.getLong("scheduledFor"))
    }

    @Test
    fun aTriggerFarPastItsTimeIsMissedNotRung() {
        apply(alarmJson("a1"))
        // The row and the intent share a ring time twenty minutes ago, so the trigger matches but
        // is late: no ring, history says missed, and a future fire is armed.
        val late = System.currentTimeMillis() - 20 * 60_000L
        EngineDb.get(host.app).setTimes("a1", late, null)
        val code = EngineDb.get(host.app).byId("a1")!!.code
        Scheduler.Receiver().onReceive(host.app, Intent().putExtra(EXTRA_CODE, code).putExtra(EXTRA_RING_AT, late))
        assertNull(shadowOf(host.app).nextStartedService)
        assertEquals("missed", history().getJSONObject(0).getString("action"))
        assertTrue(nextFire("a1")!! > System.currentTimeMillis())
    }

    @Test
    fun aStaleTriggerIsIgnored() {
        val next = apply(alarmJson("a1")).getJSONObject("data").getLong("nextFire")
        val code = EngineDb.get(host.app).byId("a1")!!.code
        // A ring time one minute before the stored nextFire is dropped without a ring or a history
        // entry.
        Scheduler.Receiver().onReceive(host.app, Intent().putExtra(EXTRA_CODE, code).putExtra(EXTRA_RING_AT, next - 60_000L))
        assertNull(shadowOf(host.app).nextStartedService)
        assertEquals(0, history().length())
    }

    @Test
    fun bootArmsEveryAlarmAgain() {
        apply(alarmJson("a1"))
        // Every pending alarm is cancelled first, so only the boot handling can restore the
        // trigger at the stored nextFire.
        alarms.scheduledAlarms.forEach { host.app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        Scheduler.Receiver().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(nextFire("a1"), trigger(Scheduler.Receiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun sunriseShowsOnTheChargerAndWaitsWhenUnplugged() {
        // Two hours ahead, so the trigger 30 minutes before the ring still lies in the future.
        val at = ZonedDateTime.now().plusHours(2)
        val alarm = alarmJson("a1", hour = at.hour, minute = at.minute)
            .put("effects", JSONObject().put("sunrise", JSONObject().put("minutes", 30).put("chargingOnly", true)))
        val ringAt = apply(alarm).getJSONObject("data").getLong("nextFire")
        val sunrise = shadowOf(trigger(SunriseReceiver::class.java)!!.operation!!).savedIntent
        assertEquals(ringAt - 30 * 60_000L, trigger(SunriseReceiver::class.java)!!.triggerAtMs)

        val battery = shadowOf(host.app.getSystemService(BatteryManager::class.java))
        // While charging, the receiver starts SunriseActivity with the ring time. Unplugged, it
        // shows nothing, and the sunrise trigger is then expected 5 minutes before the ring.
        battery.setIsCharging(true)
        SunriseReceiver().onReceive(host.app, sunrise)
        val shown = shadowOf(host.app).nextStartedActivity
        assertEquals(SunriseActivity::class.java.name, shown.component!!.className)
        assertEquals(ringAt, shown.getLongExtra(EXTRA_RING_AT, 0))

        battery.setIsCharging(false)
        SunriseReceiver().onReceive(host.app, sunrise)
        assertNull(shadowOf(host.app).nextStartedActivity)
        assertEquals(ringAt - 5 * 60_000L, trigger(SunriseReceiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun skipRulesComeFromTheCityCalendar() {
        val jerusalem = ZoneId.of("Asia/Jerusalem")
        // One-off alarm in Jerusalem time with the given skip flags; a null nextFire means the
        // date is skipped.
        fun once(id: String, date: String, hour: Int, minute: Int, shabbat: Boolean, holidays: Boolean) =
            alarmJson(id, hour, minute, schedule = JSONObject().put("type", "once").put("date", date))
                .put("zone", jerusalem.id)
                .put("skip", JSONObject().put("shabbat", shabbat).put("holidays", holidays))
        host.call("setCity", JSONObject().put("city", "jerusalem"))
        // Saturday mornings lie in Shabbat until the calendar ends with 2028.
        val saturdays = alarmJson("sat", 10, 0, schedule = JSONObject().put("type", "weekly")
            .put("days", JSONArray(listOf(6))).put("everyWeeks", 1).put("startDate", "2026-01-01"))
            .put("zone", jerusalem.id).put("skip", JSONObject().put("shabbat", true).put("holidays", false))
        val firstFree = apply(saturdays).getJSONObject("data").getLong("nextFire")
        assertEquals(LocalDate.of(2029, 1, 6), Instant.ofEpochMilli(firstFree).atZone(jerusalem).toLocalDate())
        // Pesach I, 2028-04-11.
        assertTrue(apply(once("pesach", "2028-04-11", 10, 0, false, true)).getJSONObject("data").isNull("nextFire"))
        // The same date without the holiday flag is armed, so the null above comes from the skip.
        assertFalse(apply(once("plain", "2028-04-11", 10, 0, false, false)).getJSONObject("data").isNull("nextFire"))
        // Friday 2028-12-01 at 16:00: Shabbat has begun in Jerusalem (15:54), not yet in Tel Aviv (16:16).
        assertTrue(apply(once("friday", "2028-12-01", 16, 0, true, false)).getJSONObject("data").isNull("nextFire"))
        // Changing the city re-evaluates stored alarms, so friday gets a nextFire without being
        // applied again.
        host.call("setCity", JSONObject().put("city", "tel-aviv"))
        assertNotNull(nextFire("friday"))
    }
}
