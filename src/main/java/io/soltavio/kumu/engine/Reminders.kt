package io.soltavio.kumu.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import io.soltavio.kumu.R

/** A reminder does not ring: it posts a notification that opens the app. */
object Reminders {
    private const val CHANNEL_ID = "kumu_reminders"

    fun post(context: Context, request: RingRequest) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_reminders), NotificationManager.IMPORTANCE_HIGH),
        )
        // One notification per alarm: a later reminder of the same alarm replaces it.
        nm.notify(
            request.alarmId.hashCode(),
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kumu)
                .setContentTitle(request.title.ifBlank { context.getString(R.string.reminder_title) })
                .setContentText(request.text)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(Widgets.openApp(context))
                .build(),
        )
    }
}
