package io.soltavio.kumu.engine

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/// The wake-up acts besides the sound: vibration and the camera light.
object WakeEffects {

    private const val BEAT_MS = 120L
    private const val LOOP_GAP_MS = 600L
    private const val MIN_GAP_MS = 60L

    /// Beat timestamps as a vibration waveform: a short tap on each beat, the gap
    /// to the next beat as rest, and a longer pause after the last one.
    fun beatsWaveform(beats: List<Long>): Pair<LongArray, IntArray> {
        // Starts with a zero-length silent step, so both arrays stay 1 + 2 × beats long. An empty
        // list gives [0] and [0].
        val timings = mutableListOf(0L)
        val amps = mutableListOf(0)
        for ((i, beat) in beats.withIndex()) {
            timings.add(BEAT_MS)
            val rest = if (i < beats.size - 1) {
                (beats[i + 1] - beat - BEAT_MS).coerceAtLeast(MIN_GAP_MS)
            } else {
                LOOP_GAP_MS
            }
            timings.add(rest)
            amps.addAll(listOf(255, 0))
        }
        return timings.toLongArray() to amps.toIntArray()
    }

    /// Timings and amplitudes (must be the same length) for the chosen pattern.
    fun vibration(pattern: String, beats: List<Long> = emptyList()): Pair<LongArray, IntArray> = when (pattern) {
        "steady" -> longArrayOf(
            0, 600, 400,
        ) to intArrayOf(0, 255, 0)
        "pulse" -> longArrayOf(0, 200, 200) to intArrayOf(0, 255, 0)
        "heartbeat" -> longArrayOf(
            0, 120, 120, 120, 640,
        ) to intArrayOf(0, 255, 0, 180, 0)
        "rising" -> longArrayOf(
            0, 400, 300, 400, 300, 400, 300, 400, 300,
        ) to intArrayOf(0, 60, 0, 120, 0, 190, 0, 255, 0)
        // The classic S-O-S: three short, three long, three short.
        "sos" -> longArrayOf(
            0, 150, 150, 150, 150, 150, 300,
            450, 150, 450, 150, 450, 300,
            150, 150, 150, 150, 150, 900,
        ) to intArrayOf(
            0, 255, 0, 255, 0, 255, 0,
            255, 0, 255, 0, 255, 0,
            255, 0, 255, 0, 255, 0,
        )
        "custom" -> if (beats.size >= 2) beatsWaveform(beats) else vibration("steady")
        else -> longArrayOf(0, 600, 400) to intArrayOf(0, 255, 0)
    }

    /// The camera light for the wake-up.
    ///
    /// "blink" toggles every half second, "strobe" faster. The light stops after
    /// a minute and does not start below 15% battery.
    class Torch(context: Context, private val mode: String) {

        private val cameras = context.getSystemService(CameraManager::class.java)
        private val handler = Handler(Looper.getMainLooper())
        private var on = false
        private var startedAt = 0L

        /**
         * The first camera with a flash is used. Any error leaves cameraId null and the torch
         * stays off.
         */
        private val cameraId: String? = runCatching {
            cameras.cameraIdList.firstOrNull { id ->
                cameras.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        }.getOrNull()

        /**
         * Battery is read once, when the object is built.
         */
        private val batteryOk: Boolean = context
            .getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) >= MIN_BATTERY

        fun start() {
            if (mode == "off" || cameraId == null || !batteryOk) return
            startedAt = System.currentTimeMillis()
            handler.post { tick() }
        }

        fun stop() {
            // Pending ticks are removed before switching off, so a queued tick cannot light it
            // again.
            handler.removeCallbacksAndMessages(null)
            set(false)
        }

        private fun tick() {
            if (System.currentTimeMillis() - startedAt > MAX_MS) {
                stop()
                return
            }
            val was = on
            set(!on)
            // A failed set leaves `on` unchanged, and then no next tick is posted.
            if (on == was) return
            // Each delay is half a period: 500 ms blinks once a second, and 167 ms strobes about
            // three times a second.
            handler.postDelayed({ tick() }, if (mode == "strobe") STROBE_HALF_MS else BLINK_HALF_MS)
        }

        private fun set(value: Boolean) {
            val id = cameraId ?: return
            // If the torch can't be set (e.g. the camera is in use), stop toggling it.
            runCatching { cameras.setTorchMode(id, value) }
                .onSuccess { on = value }
                .onFailure {
                    Log.w(TAG, "torch unavailable (camera in use?), stopping it", it)
                    // `on` is left unchanged, and no further tick is scheduled.
                    handler.removeCallbacksAndMessages(null)
                }
        }

        private companion object {
            const val BLINK_HALF_MS = 500L
            const val STROBE_HALF_MS = 167L
            const val MAX_MS = 60_000L
            const val MIN_BATTERY = 15
        }
    }
}
