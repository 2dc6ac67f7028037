package io.soltavio.kumu.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/// Starts the sunrise ahead of a ring. A failure here is only logged.
class SunriseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // These extra keys must match EXTRA_CODE and EXTRA_AT in SunriseActivity. Catching the
        // failure keeps the receiver from crashing the process.
        runCatching {
            Scheduler.onSunrise(
                context,
                intent.getIntExtra("kumu.code", -1),
                intent.getLongExtra("kumu.ringAt", 0L),
            )
        }.onFailure { Log.e("KumuEngine", "sunrise failed, the ring itself is unaffected", it) }
    }
}
