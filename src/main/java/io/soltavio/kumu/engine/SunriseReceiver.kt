package io.soltavio.kumu.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/// Starts the sunrise ahead of a ring. A failure here is only logged.
class SunriseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Catching the failure keeps the receiver from crashing the process.
        runCatching {
            Scheduler.onSunrise(
                context,
                intent.getIntExtra(EXTRA_CODE, -1),
                intent.getLongExtra(EXTRA_RING_AT, 0L),
            )
        }.onFailure { Log.e(TAG, "sunrise failed, the ring itself is unaffected", it) }
    }
}
