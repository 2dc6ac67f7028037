/*
 * Checks the ringing path: bridge calls that start RingService, reminders that post a notification
 * instead, the timed volume and vibration plan, the alarm-stream floor, and the RingActivity
 * buttons. Service and activity are built by Robolectric from the same RingRequest intent, and the
 * main looper's clock is advanced to play out the plan. RingRequest.from decodes each started
 * intent, so most assertions read the request back.
 */
package io.soltavio.kumu.engine

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.soltavio.kumu.alarmJson
import io.soltavio.kumu.engine.store.EngineDb
import io.soltavio.kumu.host.Host
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class RingTest {
    private val host = Host().start()

    init {
        // Every media source reports an hour-long duration with no preparation delay, so playback
        // outlasts the 30-second plan.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
    }

    private fun apply(alarm: JSONObject) = host.call("apply", JSONObject().put("alarm", alarm))
    private fun started() = RingRequest.from(shadowOf(host.app).nextStartedService)
    private fun row(id: String) = EngineDb.get(host.app).byId(id)!!
    /**
     * Snooze is on for 5 minutes up to 3 times, and tap stops; a null plan is stored as JSON null.
     */
    private fun ring(settings: JSONObject?): JSONObject =
        JSONObject().put("style", "standard").put("advanced", settings ?: JSONObject.NULL)
            .put("snooze", JSONObject().put("enabled", true).put("minutes", 5).put("maxCount", 3))
            .put("stop", "tap").put("noTouchOnShabbat", false)

    /** The ring service, started with [request] as RingService.start starts it. */
    private fun service(request: RingRequest) =
        Robolectric.buildService(RingService::class.java, request.into(Intent(host.app, RingService::class.java)))
            .create().startCommand(0, 1).get()

    /**
     * Built through setup() from the request intent; buttons() walks its decor view recursively to
     * collect every Button.
     */
    private fun screen(request: RingRequest) =
        Robolectric.buildActivity(RingActivity::class.java, request.into(Intent(host.app, RingActivity::class.java)))
            .setup().get()

    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun testRingAndPageStartTheRingWithTheirRequest() {
        apply(alarmJson("a1"))
        // testRing on a stored id starts the service with test set; an unknown id is rejected with
        // no alarm plus the id.
        host.call("testRing", JSONObject().put("id", "a1"))
        val test = started()!!
        assertEquals("a1", test.alarmId)
        assertTrue(test.test)
        assertEquals("no alarm x", host.call("testRing", JSONObject().put("id", "x")).getJSONObject("error").getString("message"))

        // from, text and speakerAddress come back as the request's title, text and speakerAddress.
        host.call("page", JSONObject().put("from", "Dana").put("text", "Dinner").put("speakerAddress", "00:11:22:33:44:55"))
        val page = started()!!
        assertTrue(page.isPage)
        assertEquals(listOf("Dana", "Dinner", "00:11:22:33:44:55"), listOf(page.title, page.text, page.speakerAddress))
    }

    @Test
    fun aReminderPostsItsNotificationInsteadOfRinging() {
        // No service starts; one notification carries the alarm name as its title and the note as
        // its text.
        apply(alarmJson("r1", kind = "reminder").put("note", "Take the keys"))
        host.call("testRing", JSONObject().put("id", "r1"))
        assertNull(shadowOf(host.app).nextStartedService)
        val posted = host.app.getSystemService(NotificationManager::class.java).activeNotifications.single()
        assertEquals("Wake r1", posted.notification.extras.getString("android.title"))
        assertEquals("Take the keys", posted.notification.extras.getString("android.text"))
    }

    @Test
    fun thePlanStepsVolumeAndVibrationEverySecondAndEndsTheRing() {
        // One 5 s round at 60 percent, then a 5 s pause, vibration on, 30 s in all. At the start
        // the volume is 0.6; at 6 s it is 0 inside the pause while vibration goes on. By 31 s the
        // total has run out, the service has stopped itself and vibration has ended.
        val plan = JSONObject().put("rounds", JSONArray().put(JSONObject().put("seconds", 5).put("volumePercent", 60).put("pauseAfterSeconds", 5)))
            .put("vibration", "on").put("vibrateFirstSeconds", 0).put("crescendo", JSONObject.NULL)
            .put("totalSeconds", 30).put("volumeFloorPercent", 0)
        apply(alarmJson("a1").put("ring", ring(plan)))
        val service = service(Scheduler.testRequest(host.app, "a1")!!)
        // The player field is read by reflection to check the volume set on it.
        val player = shadowOf(service.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(service) as android.media.MediaPlayer)
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        val main = shadowOf(Looper.getMainLooper())
        // Runs the steps due at time zero before any clock advance.
        main.idle()
        assertEquals(0.6f, player.leftVolume)
        assertTrue(vibrator.isVibrating)
        main.idleFor(Duration.ofSeconds(6))
        assertEquals(0f, player.leftVolume) // the pause after the round
        assertTrue(vibrator.isVibrating)
        main.idleFor(Duration.ofSeconds(25))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun theRingRaisesAQuieterAlarmStreamToThePlansFloorOnly() {
        // Hard style with no plan: a stream at 1 is raised to 80 percent of max by integer
        // division (max 7 gives 5), while a stream already at max stays there.
        apply(alarmJson("a1").put("ring", ring(null).put("style", "hard")))
        val audio = host.app.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        service(Scheduler.testRequest(host.app, "a1")!!)
        assertEquals(max * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
        service(Scheduler.testRequest(host.app, "a1")!!)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun snoozeAndStopOnTheScreenReachTheScheduler() {
        apply(alarmJson("a1"))
        // The service's own start requests are cleared, so the queue holds only intents sent by
        // the screen's buttons.
        val request = RingRequest.forAlarm(row("a1"), null)
        val service = service(request)
        shadowOf(host.app).clearStartedServices()

        val before = System.currentTimeMillis()
        // The click queues an ACTION_SNOOZE start, handed to the same service by hand; the row
        // must then snooze at least five minutes out, counted once.
        buttons(screen(request).window.decorView).single { it.text == "Snooze" }.performClick()
        service.onStartCommand(shadowOf(host.app).nextStartedService.also { assertEquals(RingService.ACTION_SNOOZE, it.action) }, 0, 2)
        val snoozed = row("a1")
        assertTrue(snoozed.snoozeUntil!! >= before + 5 * 60_000L)
        assertEquals(1, snoozed.snoozeCount)

        // The ring request is re-delivered before Stop; stopping clears snoozeUntil and
        // snoozeCount, and history holds both actions.
        service.onStartCommand(request.into(Intent(host.app, RingService::class.java)), 0, 3)
        buttons(screen(request).window.decorView).single { it.text == "Stop" }.performClick()
        service.onStartCommand(shadowOf(host.app).nextStartedService, 0, 4)
        assertNull(row("a1").snoozeUntil)
        assertEquals(0, row("a1").snoozeCount)
        val actions = host.call("history").getJSONObject("data").getJSONArray("entries")
        assertEquals(setOf("snoozed", "stopped"), (0 until actions.length()).map { actions.getJSONObject(it).getString("action") }.toSet())
    }

    @Test
    fun holdToStopNeedsAHoldAndNoTouchShowsNoButton() {
        // Hold to stop with snooze off leaves one button. Pressing it only changes the label; the
        // stop intent is queued once the looper has run two seconds of the hold.
        apply(alarmJson("a1").put("ring", ring(null).put("stop", "hold").put("snooze", JSONObject().put("enabled", false).put("minutes", 5).put("maxCount", 3))))
        val request = RingRequest.forAlarm(row("a1"), null)
        val stop = buttons(screen(request).window.decorView).single()
        assertEquals("Hold to stop", stop.text)
        val down = SystemClock.uptimeMillis()
        stop.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals("Keep holding…", stop.text)
        assertNull(shadowOf(host.app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(RingService.ACTION_STOP, shadowOf(host.app).nextStartedService.action)

        // With noTouch set the screen shows no buttons at all.
        val screen = screen(request.copy(noTouch = true))
        assertTrue(buttons(screen.window.decorView).isEmpty())
        assertNotNull(screen)
    }
}
