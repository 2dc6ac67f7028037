/*
 * Connects the web layer to the native alarm engine through Capacitor, and every call ends in a
 * resolve or a reject on the PluginCall. On load it hooks the Scheduler and CloudAlarms change
 * callbacks to plugin events, settles cloud marks and re-arms stored alarms. Its methods report
 * and open the device settings an alarm fire depends on, pass alarm JSON to Scheduler, and list
 * EngineDb rows merged with CloudAlarms flags. Other methods ring test alarms and pages through
 * RingService, list bonded audio devices, scan QR codes, and hold the cloud session and push
 * token. The two change callbacks are shared static state and are cleared again when the plugin is
 * destroyed.
 */
package io.soltavio.kumu.engine

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import io.soltavio.kumu.engine.schedule.PauseAll
import io.soltavio.kumu.engine.store.EngineDb

import org.json.JSONObject

/**
 * The Capacitor bridge between the web layer and the native alarm engine.
 */
@CapacitorPlugin(
    name = "AlarmEngine",
    permissions = [
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
        Permission(alias = "bluetooth", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
    ],
)
/**
 * The aliases in the annotation are the names passed to requestPermissionForAlias in fix.
 */
class AlarmEnginePlugin : Plugin() {

    /**
     * A getter, so each use reads the plugin's current context instead of one captured at
     * construction.
     */
    private val ctx: Context get() = context

    override fun load() {
        // The callbacks are set before the settle and re-arm below, so any change those steps
        // raise is already forwarded to the web layer as an event.
        Scheduler.onPauseChanged = { notifyListeners("pauseChanged", JSObject()) }
        CloudAlarms.onChanged = { notifyListeners("cloudChanged", JSObject()) }
        // Each step is wrapped on its own, so a failed settle still lets the re-arm run, and
        // neither exception escapes load.
        runCatching { CloudSync.settle(ctx) }.onFailure {
            Log.e(TAG, "settling cloud marks failed", it)
        }
        runCatching { Scheduler.rescheduleAll(ctx) }.onFailure {
            Log.e(TAG, "re-arm on open failed", it)
        }
    }

    /**
     * Refreshes the next-alarm notice each time the app comes back to the foreground.
     */
    override fun handleOnResume() = NextAlarmNotice.refresh(ctx)

    /**
     * The lambdas capture this plugin, so clearing them stops the singletons from holding it and
     * from calling notifyListeners after it is gone.
     */
    override fun handleOnDestroy() {
        Scheduler.onPauseChanged = null
        CloudAlarms.onChanged = null
    }

    // -- health --------------------------------------------------------------

    /**
     * Reports each setting a fire depends on, plus the alarm stream volume and device info.
     */
    @PluginMethod
    fun health(call: PluginCall) {
        // One AudioManager serves both the boolean check and the raw volume numbers below.
        val audio = ctx.getSystemService(AudioManager::class.java)
        // The alarm volume is reported twice: inside checks as a boolean that is true when above
        // zero, and at the top level as an integer next to its maximum.
        call.resolve(
            JSObject()
                .put(
                    "checks",
                    JSObject()
                        .put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled())
                        .put(
                            "exactAlarms",
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                // Below Android 12 the exact-alarm grant does not exist, so the
                                // check counts as passed.
                                true
                            } else {
                                ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
                            },
                        )
                        .put(
                            "fullScreen",
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                // Below Android 14 the full-screen intent check is not available,
                                // so it counts as passed.
                                true
                            } else {
                                ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
                            },
                        )
                        .put(
                            "battery",
                            ctx.getSystemService(PowerManager::class.java)
                                .isIgnoringBatteryOptimizations(ctx.packageName),
                        )
                        .put("overlay", Settings.canDrawOverlays(ctx))
                        .put("alarmVolume", audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0)
                        .put("bluetooth", hasBluetoothPermission()),
                )
                .put("alarmVolume", audio.getStreamVolume(AudioManager.STREAM_ALARM))
                .put("alarmVolumeMax", audio.getStreamMaxVolume(AudioManager.STREAM_ALARM))
                .put("sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL),
        )
    }

    /**
     * Jump to the settings screen that grants `key`, or request the runtime permission for it.
     * The next `health()` tells what changed.
     */
    @PluginMethod
    fun fix(call: PluginCall) {
        // A package-scoped URI, so the settings screens below open on this app's own entry.
        val uri = Uri.parse("package:${ctx.packageName}")
        when (call.getString("key")) {
            "notifications" -> {
                // From Android 13 POST_NOTIFICATIONS is a runtime permission, so it is requested
                // here and permissionDone resolves the call afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissionForAlias("notifications", call, "permissionDone")
                } else {
                    // Before Android 13 there is nothing to request, so the app's notification
                    // settings are opened instead.
                    open(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName),
                    )
                    call.resolve()
                }
            }
            "exactAlarms" -> {
                // Below Android 12 this settings action is absent, so the call resolves without
                // opening anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    open(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri))
                }
                call.resolve()
            }
            "fullScreen" -> {
                // Below Android 14 there is no full-screen intent settings screen, so only the
                // resolve runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    open(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri))
                }
                call.resolve()
            }
            "battery" -> {
                // Opens the system prompt that asks to exempt this package from battery
                // optimization.
                open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri))
                call.resolve()
            }
            "overlay" -> {
                open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri))
                call.resolve()
            }
            "alarmVolume" -> {
                val audio = ctx.getSystemService(AudioManager::class.java)
                // The target is 70% of the stream maximum, truncated; for example a maximum of 7
                // gives 4.9, set as 4.
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // FLAG_SHOW_UI shows the system volume panel so the change is visible.
                audio.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    (max * 0.7).toInt(),
                    AudioManager.FLAG_SHOW_UI,
                )
                call.resolve()
            }
            "bluetooth" -> requestPermissionForAlias("bluetooth", call, "permissionDone")
            else -> call.reject("unknown check")
        }
    }

    /**
     * Resolves whether or not the permission was granted; the caller runs health() again to learn
     * the outcome.
     */
    @PermissionCallback
    @Suppress("unused")
    private fun permissionDone(call: PluginCall) = call.resolve()

    /** Opens `intent`, falling back to the app's details screen if it can't be started. */
    private fun open(intent: Intent) {
        // FLAG_ACTIVITY_NEW_TASK is added because the plugin context is not guaranteed to be an
        // activity.
        runCatching { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure {
                // Reached when the first start throws, such as when no activity handles that
                // settings action on the device.
                ctx.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
    }

    // -- alarms --------------------------------------------------------------

    /**
     * Arm or update an alarm. A cloud alarm that was deleted on this device is refused.
     */
    @PluginMethod
    fun apply(call: PluginCall) {
        // The alarm arrives as a JSON object under "alarm"; without one the call is rejected at
        // once.
        val alarm = call.getObject("alarm") ?: return call.reject("alarm is required")
        // Cloud marks are keyed by alarm id; an alarm with no mark is treated like one not
        // removed.
        val mark = CloudAlarms.marks(ctx)[alarm.optString("id")]
        // Only a mark flagged removed blocks the apply; any other mark lets the alarm be armed.
        if (mark?.removed == true) return call.reject("alarm was deleted")
        // Any exception from Scheduler.apply becomes an "invalid alarm" rejection carrying its
        // message.
        runCatching { Scheduler.apply(ctx, alarm) }.onSuccess {
            // A null nextFire is sent as JSON null, so the key is always present in the result.
            call.resolve(
                JSObject()
                    .put("nextFire", it.nextFire ?: JSONObject.NULL)
                    .put("exact", it.exact),
            )
        }.onFailure { call.reject("invalid alarm: ${it.message}") }
    }

    @PluginMethod
    fun remove(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id is required")
        // The alarm is unscheduled first and its cloud mark discarded after; the call resolves
        // without reporting whether the id was known.
        Scheduler.remove(ctx, id)
        CloudAlarms.discard(ctx, id)
        call.resolve()
    }

    /** Take back a deleted cloud alarm. */
    @PluginMethod
    fun restoreCloud(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id is required")
        // Resolves without reporting whether a removed mark existed for this id.
        CloudAlarms.restore(ctx, id)
        call.resolve()
    }

    /** Every stored alarm, with its next fire, snooze and cloud flags. */
    @PluginMethod
    fun list(call: PluginCall) {
        val alarms = JSArray()
        // One read of each set, not one per row.
        val cloud = CloudAlarms.fromCloud(ctx)
        val locked = CloudAlarms.locked(ctx)
        val foreign = CloudAlarms.foreign(ctx)
        EngineDb.get(ctx).all().forEach { row ->
            alarms.put(
                JSObject()
                    .put("alarm", row.json)
                    .put("nextFire", row.nextFire ?: JSONObject.NULL)
                    .put("snoozeUntil", row.snoozeUntil ?: JSONObject.NULL)
                    .put("fromCloud", row.id in cloud)
                    .put("locked", row.id in locked)
                    .put("foreign", row.id in foreign),
            )
        }
        call.resolve(JSObject().put("alarms", alarms))
    }

    // -- pause all (global pause/resume) -------------------------------------

    @PluginMethod
    fun pauseAll(call: PluginCall) {
        // With no pause active, the result holds JSON null rather than omitting the key.
        call.resolve(JSObject().put("pause", Scheduler.pauseAll(ctx)?.toJson() ?: JSONObject.NULL))
    }

    @PluginMethod
    fun setPauseAll(call: PluginCall) {
        // A missing "pause" passes null to setPauseAll, while a present one is parsed by
        // PauseAll.fromJson.
        val pause = call.getObject("pause")
        // Parse errors and scheduler errors both end as an "invalid pause" rejection.
        runCatching { Scheduler.setPauseAll(ctx, pause?.let { PauseAll.fromJson(it) }) }
            .onSuccess { call.resolve() }
            .onFailure { call.reject("invalid pause: ${it.message}") }
    }

    // -- next-alarm notice ---------------------------------------------------

    /** Whether the "next alarm" notice is enabled. */
    @PluginMethod
    fun nextAlarmNotice(call: PluginCall) =
        call.resolve(JSObject().put("on", NextAlarmNotice.enabled(ctx)))

    @PluginMethod
    fun setNextAlarmNotice(call: PluginCall) {
        // A missing or non-true "on" counts as false, so it switches the notice off.
        NextAlarmNotice.setEnabled(ctx, call.getBoolean("on") == true)
        call.resolve()
    }

    // -- city ----------------------------------------------------------------

    /** The configured city. */
    @PluginMethod
    fun city(call: PluginCall) = call.resolve(JSObject().put("city", Scheduler.city(ctx)))

    @PluginMethod
    fun setCity(call: PluginCall) {
        val city = call.getString("city") ?: return call.reject("city is required")
        // Errors from setCity are passed on as the rejection message.
        runCatching { Scheduler.setCity(ctx, city) }
            .onSuccess { call.resolve() }
            .onFailure { call.reject(it.message) }
    }

    // -- qr ------------------------------------------------------------------

    /**
     * Scan a QR code with Google's code scanner. Resolves a null text when cancelled or failed,
     * and an "unavailable" error when the scanner can't be used.
     */
    @PluginMethod
    fun scanQr(call: PluginCall) {
        // Limiting the formats to QR means other barcode types are not returned.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // The scanner launches its own activity, so it is started from the activity.
        GmsBarcodeScanning.getClient(activity, options).startScan()
            .addOnSuccessListener { code ->
                call.resolve(JSObject().put("text", code.rawValue ?: JSONObject.NULL))
            }
            .addOnCanceledListener {
                // A cancelled scan resolves with null text instead of rejecting, the same shape as
                // a failure.
                call.resolve(JSObject().put("text", JSONObject.NULL))
            }
            .addOnFailureListener { problem ->
                val errorCode = (problem as? MlKitException)?.errorCode
                // Only these two ML Kit codes count as "unavailable"; any other failure, including
                // a non-ML Kit exception, resolves null text.
                if (errorCode == MlKitException.UNAVAILABLE ||
                    errorCode == MlKitException.CODE_SCANNER_UNAVAILABLE
                ) {
                    call.resolve(JSObject().put("error", "unavailable"))
                } else {
                    call.resolve(JSObject().put("text", JSONObject.NULL))
                }
            }
    }

    // -- test ring -----------------------------------------------------------

    /** Ring an alarm now. */
    @PluginMethod
    fun testRing(call: PluginCall) {
        val id = call.getString("id") ?: return call.reject("id is required")
        // testRequest returns null for an unknown id, and that becomes a rejection naming the id.
        val request = Scheduler.testRequest(ctx, id) ?: return call.reject("no alarm $id")
        // Reminder requests are posted through Reminders, and every other kind starts RingService
        // to ring.
        if (request.kind == RingRequest.REMINDER) Reminders.post(ctx, request)
        else RingService.start(ctx, request)
        call.resolve()
    }

    // -- history -------------------------------------------------------------

    @PluginMethod
    fun history(call: PluginCall) {
        val entries = JSArray()
        // Without a "limit" argument, up to 100 history rows are read.
        EngineDb.get(ctx).history(call.getInt("limit") ?: 100).forEach { row ->
            entries.put(
                JSObject()
                    .put("alarmId", row.alarmId)
                    .put("name", row.name)
                    .put("scheduledFor", row.scheduledFor ?: JSONObject.NULL)
                    .put("at", row.at)
                    .put("action", row.action),
            )
        }
        call.resolve(JSObject().put("entries", entries))
    }

    // -- speakers ------------------------------------------------------------

    @PluginMethod
    fun speakers(call: PluginCall) {
        // Without BLUETOOTH_CONNECT an empty list would look like "no speaker is connected",
        // so the missing permission is reported instead.
        if (!hasBluetoothPermission()) return call.reject("bluetooth permission missing")

        // A device with no Bluetooth manager or adapter gets an empty list rather than an error.
        val adapter = ctx.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return call.resolve(JSObject().put("speakers", JSArray()))
        val audio = ctx.getSystemService(AudioManager::class.java)
        // One query per refresh, not one per paired device.
        val connected = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            .map { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.address else "" }
            .toSet()
        val speakers = JSArray()
        // Only bonded devices whose major class is audio/video are listed, whether or not they are
        // connected.
        adapter.bondedDevices
            .filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO }
            .forEach { device ->
                speakers.put(
                    JSObject()
                        .put("name", device.name ?: device.address)
                        .put("address", device.address)
                        .put("connected", device.address in connected),
                )
            }
        call.resolve(JSObject().put("speakers", speakers))
    }

    // -- pages ---------------------------------------------------------------

    /** Play a page now. */
    @PluginMethod
    fun page(call: PluginCall) {
        // Missing "from" or "text" become empty strings, while speakerAddress stays nullable and
        // is passed to forPage as it is.
        RingService.start(
            ctx,
            RingRequest.forPage(call.getString("from") ?: "", call.getString("text") ?: "", call.getString("speakerAddress")),
        )
        call.resolve()
    }

    // -- cloud ---------------------------------------------------------------

    /** Store the cloud session handed over by the web layer. */
    @PluginMethod
    fun setCloudSession(call: PluginCall) {
        // Each required field is checked in turn, and the rejection message is just the name of
        // the first one missing.
        val uid = call.getString("uid") ?: return call.reject("uid")
        val refreshToken = call.getString("refreshToken") ?: return call.reject("refreshToken")
        val apiKey = call.getString("apiKey") ?: return call.reject("apiKey")
        val projectId = call.getString("projectId") ?: return call.reject("projectId")
        val deviceId = call.getString("deviceId") ?: return call.reject("deviceId")
        // Uses context directly, which is the same object the ctx getter returns.
        CloudSync.save(context, CloudSync.Session(uid, refreshToken, apiKey, projectId, deviceId))
        call.resolve()
    }

    @PluginMethod
    fun clearCloudSession(call: PluginCall) {
        CloudSync.clear(context)
        call.resolve()
    }

    /** Reconcile with the cloud now. */
    @PluginMethod
    fun syncNow(call: PluginCall) {
        // Resolves as soon as CloudSync.now returns, and nothing about the sync result is reported
        // back.
        CloudSync.now(context)
        call.resolve()
    }

    /**
     * The FCM registration token. Resolves a null token rather than rejecting when none is
     * available.
     */
    @PluginMethod
    fun pushToken(call: PluginCall) {
        // The token arrives asynchronously, and a failed task resolves with a null token instead
        // of rejecting.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            call.resolve(JSObject().put("token", if (task.isSuccessful) task.result else null))
        }
    }

    /**
     * Below Android 12 BLUETOOTH_CONNECT does not exist as a runtime permission, so it is treated
     * as granted.
     */
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
}
