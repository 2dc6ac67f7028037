/*
 * Robolectric tests that run the engine through a started Host and check what the two home-screen
 * widgets, the midnight refresh tick and the quick-settings pause tile show. Alarms go in through
 * the host's "apply" call, or straight into EngineDb when a test needs the widgets not to be
 * refreshed. Widget contents are read from the shadow AppWidgetManager, but only after
 * updateWidgets has handed the update broadcasts to their providers by hand. Expected day words
 * depend on the wall clock, so they are worked out with dayWord rather than fixed.
 */
package io.soltavio.kumu.engine

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.view.View
import android.widget.TextView
import io.soltavio.kumu.R
import io.soltavio.kumu.alarmJson
import io.soltavio.kumu.engine.schedule.PauseAll
import io.soltavio.kumu.engine.store.EngineDb
import io.soltavio.kumu.host.Host
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own started host.
     */
    private val host = Host().start()
    /**
     * The shadow creates widget instances and gives back the views that the providers last set,
     * inflated as a View.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
    private val zone = ZoneId.systemDefault()

    /**
     * The alarm is sent wrapped as {"alarm": ...}.
     */
    private fun apply(alarm: JSONObject) = host.call("apply", JSONObject().put("alarm", alarm))
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Robolectric hands a broadcast to every manifest receiver of its action, whatever component it
     * names: each widget update sent is handed again to the provider that it names, as Android does.
     */
    private fun updateWidgets() {
        // The host is idled first, so that pending work has sent its broadcasts before they are
        // collected.
        host.idle()
        // broadcastIntents keeps every broadcast sent so far, so each call replays the earlier
        // updates as well as the new ones.
        for (intent in shadowOf(host.app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }) {
            (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as AppWidgetProvider)
                .onReceive(host.app, intent)
        }
    }

    /** "Today" or "Tomorrow" for an alarm at 07:30. */
    private fun dayWord() = if (LocalTime.now(zone) < LocalTime.of(7, 30)) "Today" else "Tomorrow"

    @Test
    fun bothWidgetsShowTheNextAlarmsAfterAnApply() {
        val next = widgets.createWidget(NextAlarmWidget::class.java, R.layout.widget_next)
        val list = widgets.createWidget(AlarmListWidget::class.java, R.layout.widget_list)
        // Before any alarm exists, the next widget shows the placeholder time and the list shows
        // its empty view.
        assertEquals("--:--", widgets.getViewFor(next).text(R.id.next_time))
        assertEquals(true, widgets.getViewFor(list).shown(R.id.list_empty))

        apply(alarmJson("a1"))
        // a2 is earlier than a1 but disabled, so it must not become the next alarm; it shows as
        // the second, off row.
        apply(alarmJson("a2", hour = 6, minute = 5).put("enabled", false))
        updateWidgets()
        val nextView = widgets.getViewFor(next)
        assertEquals(listOf("07:30", "Wake a1", dayWord()), listOf(R.id.next_time, R.id.next_name, R.id.next_when).map { nextView.text(it) })
        val listView = widgets.getViewFor(list)
        assertEquals(false, listView.shown(R.id.list_empty))
        assertEquals(listOf("07:30", "Wake a1", dayWord()), listOf(R.id.time1, R.id.name1, R.id.when1).map { listView.text(it) })
        assertEquals(listOf("06:05", "Off"), listOf(R.id.time2_off, R.id.when2_off).map { listView.text(it) })
        // With two alarms, row 1 uses the normal views, row 2 the off views, and row 3 stays
        // hidden.
        assertEquals(listOf(true, false, true, false), listOf(R.id.time1, R.id.time1_off, R.id.time2_off, R.id.row3).map { listView.shown(it) })
    }

    @Test
    fun theMidnightTickRefreshesTheWidgets() {
        val next = widgets.createWidget(NextAlarmWidget::class.java, R.layout.widget_next)
        // Starting the host must have scheduled exactly one alarm that carries the midnight
        // action.
        val tick = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation!!).savedIntent.action == Widgets.ACTION_MIDNIGHT }
        // The tick is due 30 s after the next local midnight, that is, midnight + 30_000 ms.
        val midnight = ZonedDateTime.now(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        assertEquals(midnight + 30_000L, tick.triggerAtMs)
        // An alarm stored without a refresh shows once the tick comes.
        EngineDb.get(host.app).upsert("a1", alarmJson("a1"))
        EngineDb.get(host.app).setTimes("a1", ZonedDateTime.now(zone).plusDays(1).with(LocalTime.of(7, 30)).toInstant().toEpochMilli(), null)
        assertEquals("--:--", widgets.getViewFor(next).text(R.id.next_time))
        // Robolectric does not fire scheduled alarms, so the tick's saved intent is handed to the
        // provider by hand.
        NextAlarmWidget().onReceive(host.app, shadowOf(tick.operation!!).savedIntent)
        updateWidgets()
        assertEquals("07:30", widgets.getViewFor(next).text(R.id.next_time))
    }

    @Test
    fun aTapOnTheTileTakesADayOffAndASecondLiftsIt() {
        val today = LocalDate.now(zone)
        // The test accepts either today or a later date as the day off, because the label checked
        // below depends on which one it is.
        val dayOff = PauseAll.dayOffTarget(System.currentTimeMillis(), zone)
        val dates = JSONArray(listOf(dayOff.toString(), dayOff.plusDays(1).toString()))
        // The alarm fires on the day off and on the day after, so pausing the first date moves the
        // next fire to the second.
        apply(alarmJson("a1", schedule = JSONObject().put("type", "dates").put("dates", dates)))
        fun nextDay() = EngineDb.get(host.app).byId("a1")!!.nextFire!!.let { java.time.Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
        val tile = Robolectric.buildService(PauseTileService::class.java).create().get()

        tile.onClick()
        assertEquals(PauseAll(dayOff, dayOff.plusDays(1)), Scheduler.pauseAll(host.app))
        assertEquals(dayOff.plusDays(1), nextDay())
        assertEquals(if (dayOff == today) "Alarms paused" else "Pause planned", tile.qsTile.label)

        // A second click clears the pause, and the next fire goes back to the day off.
        tile.onClick()
        assertNull(Scheduler.pauseAll(host.app))
        assertEquals(dayOff, nextDay())
        assertEquals("Day off", tile.qsTile.label)
        assertEquals("Next alarm 07:30", tile.qsTile.subtitle)
    }
}
