/*
 * Exercises the device-facing bridge calls through a started Host: health checks and alarm volume,
 * fix actions, the next-alarm notice, the Bluetooth speaker list and the Play Services calls.
 * data() expects a success answer and rejection() an error message, so each helper throws if the
 * call went the other way.
 */
package io.soltavio.kumu.engine

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.media.AudioManager
import android.provider.Settings
import io.soltavio.kumu.alarmJson
import io.soltavio.kumu.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val host = Host().start()

    private fun data(method: String, options: JSONObject = JSONObject()) = host.call(method, options).getJSONObject("data")
    private fun rejection(method: String, options: JSONObject = JSONObject()) =
        host.call(method, options).getJSONObject("error").getString("message")

    @Test
    fun healthReportsEachCheckAndTheAlarmVolume() {
        val audio = host.app.getSystemService(AudioManager::class.java)
        // With the alarm stream at 0, the alarmVolume check is false; the key set below pins
        // exactly seven checks.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        val silent = data("health")
        assertEquals(false, silent.getJSONObject("checks").getBoolean("alarmVolume"))
        assertEquals(
            setOf("notifications", "exactAlarms", "fullScreen", "battery", "overlay", "alarmVolume", "bluetooth"),
            silent.getJSONObject("checks").keys().asSequence().toSet(),
        )
        // The fix is expected to set the stream to 70 percent of max, truncated: a max of 7 gives
        // 4.
        host.call("fix", JSONObject().put("key", "alarmVolume"))
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        val health = data("health")
        assertEquals((max * 0.7).toInt(), health.getInt("alarmVolume"))
        assertEquals(max, health.getInt("alarmVolumeMax"))
        assertEquals(true, health.getJSONObject("checks").getBoolean("alarmVolume"))
    }

    @Test
    fun fixOpensTheSettingsOrAsksThePermissionAndRejectsAnUnknownKey() {
        // The battery and overlay fixes each start a settings activity, read in order from the
        // started-activity queue.
        host.call("fix", JSONObject().put("key", "battery"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.app).nextStartedActivity.action)
        host.call("fix", JSONObject().put("key", "overlay"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.app).nextStartedActivity.action)
        assertEquals("unknown check", rejection("fix", JSONObject().put("key", "nope")))
        // Sent with post, and the looper is idled before checking; the host activity's last
        // request must list only BLUETOOTH_CONNECT.
        host.post("fix", JSONObject().put("key", "bluetooth"))
        host.idle()
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun theNextAlarmNoticeFollowsItsSwitch() {
        val notices = host.app.getSystemService(NotificationManager::class.java)
        // The notice starts off even with an alarm stored. Turning it on posts one notification
        // titled with the next time, 07:30 for the default alarm, and turning it off leaves none
        // active.
        host.call("apply", JSONObject().put("alarm", alarmJson("a1")))
        assertEquals(false, data("nextAlarmNotice").getBoolean("on"))
        host.call("setNextAlarmNotice", JSONObject().put("on", true))
        assertEquals(true, data("nextAlarmNotice").getBoolean("on"))
        val notice = notices.activeNotifications.single()
        assertEquals("Next alarm 07:30", notice.notification.extras.getString("android.title"))
        host.call("setNextAlarmNotice", JSONObject().put("on", false))
        assertTrue(notices.activeNotifications.isEmpty())
    }

    @Test
    fun speakersListsBondedAudioDevicesOnceBluetoothIsAllowed() {
        // Rejected until BLUETOOTH_CONNECT is granted. Then only the speaker with the audio/video
        // class is listed, and the phone with no class is left out.
        assertEquals("bluetooth permission missing", rejection("speakers"))
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(speaker).setName("Kitchen")
        // The constructor is opened by reflection to build a class of major type AUDIO_VIDEO.
        shadowOf(speaker).setBluetoothClass(
            BluetoothClass::class.java.getDeclaredConstructor(Int::class.java).apply { isAccessible = true }
                .newInstance(BluetoothClass.Device.Major.AUDIO_VIDEO),
        )
        val phone = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")
        shadowOf(host.app.getSystemService(BluetoothManager::class.java).adapter).setBondedDevices(setOf(speaker, phone))
        val listed = data("speakers").getJSONArray("speakers")
        assertEquals(1, listed.length())
        // Compared as strings, so the key order name, address, connected is part of the
        // expectation.
        assertEquals(
            JSONObject().put("name", "Kitchen").put("address", "00:11:22:33:44:55").put("connected", false).toString(),
            listed.getJSONObject(0).toString(),
        )
    }

    @Test
    fun scanQrAndPushTokenAnswerNullWithoutPlayServices() {
        // Both answer explicit nulls rather than errors.
        assertTrue(data("scanQr").isNull("text"))
        assertTrue(data("pushToken").isNull("token"))
    }
}
