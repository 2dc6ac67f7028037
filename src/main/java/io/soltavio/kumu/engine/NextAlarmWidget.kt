/*
 * Fills the next-alarm widget from the first Widgets.entries item whose on flag is set, falling
 * back to dashes, the "none" string and an empty label. Each update also schedules the midnight
 * broadcast, and onReceive sends that ACTION_MIDNIGHT intent to Widgets.refresh.
 */
package io.soltavio.kumu.engine

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import io.soltavio.kumu.R

/**
 * Home screen widget showing the next enabled alarm, or dashes when there
 * is none.
 */
class NextAlarmWidget : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Widgets.ACTION_MIDNIGHT) Widgets.refresh(context)
        else super.onReceive(context, intent)
    }

    override fun onUpdate(base: Context, manager: AppWidgetManager, ids: IntArray) {
        Widgets.scheduleMidnight(base)
        val context = Widgets.localized(base)
        val next = Widgets.entries(context).firstOrNull { it.on }
        val rv = RemoteViews(context.packageName, R.layout.widget_next)
        rv.setOnClickPendingIntent(R.id.widget_root, Widgets.openApp(context))
        rv.setTextViewText(R.id.next_title, context.getString(R.string.widget_next_title))
        rv.setTextViewText(R.id.next_time, next?.time ?: "--:--")
        rv.setTextViewText(R.id.next_name, next?.name ?: context.getString(R.string.widget_none))
        rv.setTextViewText(R.id.next_when, next?.whenLabel ?: "")
        // One RemoteViews is built and sent to every id in ids.
        for (id in ids) manager.updateAppWidget(id, rv)
    }
}
