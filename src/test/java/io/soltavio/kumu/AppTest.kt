/*
 * Checks the start-up path: an alarm written straight into EngineDb before Host.start must come
 * out armed, with a stored nextFire and a pending AlarmManager alarm, and the bridge must answer
 * the city call.
 */
package io.soltavio.kumu

import android.app.AlarmManager
import io.soltavio.kumu.engine.store.EngineDb
import io.soltavio.kumu.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startLoadsThePluginWhichReArmsAndAnswersTheBridge() {
        val host = Host()
        // Stored before start(), so only the start path can arm it.
        EngineDb.get(host.app).upsert("a1", alarmJson("a1"))
        host.start()
        // load() armed the alarm stored before the start.
        assertNotNull(EngineDb.get(host.app).byId("a1")!!.nextFire)
        assertNotNull(shadowOf(host.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        assertEquals("tel-aviv", host.call("city").getJSONObject("data").getString("city"))
    }
}
