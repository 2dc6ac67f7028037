/*
 * Builds the view tree for a home-screen widget listing up to five alarms and applies it to the
 * widget ids it is given. onUpdate calls Widgets.scheduleMidnight, gets a localized context, reads
 * entries from Widgets, then fills one row of view ids in ROWS per entry. An options change reruns
 * onUpdate for that one widget.
 */
package io.soltavio.kumu.engine

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import io.soltavio.kumu.R

/** A compact list of the next few alarms. */
class AlarmListWidget : AppWidgetProvider() {

    override fun onUpdate(base: Context, manager: AppWidgetManager, ids: IntArray) {
        Widgets.scheduleMidnight(base)
        val context = Widgets.localized(base)
        // Entries past the fifth are never shown, because the loop below walks ROWS, not rows.
        val rows = Widgets.entries(context)

        val root = RemoteViews(context.packageName, R.layout.widget_list).apply {
            setOnClickPendingIntent(R.id.widget_root, Widgets.openApp(context))
            setTextViewText(R.id.list_title, context.getString(R.string.widget_list_title))
            setTextViewText(R.id.list_empty, context.getString(R.string.widget_none))
            // The empty-list message is visible only when there are no entries at all.
            setViewVisibility(R.id.list_empty, if (rows.isEmpty()) View.VISIBLE else View.GONE)
        }

        ROWS.forEachIndexed { i, rowIds ->
            val entry = rows.getOrNull(i)
            // Two entries, for example, leave rows 1 and 2 visible and hide rows 3 to 5.
            root.setViewVisibility(rowIds.root, if (entry == null) View.GONE else View.VISIBLE)
            entry?.let {
                root.setTextViewText(rowIds.name, it.name)
                // Both view variants get the same text; only the one matching the on/off state is shown.
                listOf(
                    Triple(rowIds.time, rowIds.timeOff, it.time),
                    Triple(rowIds.whenLabel, rowIds.whenOff, it.whenLabel),
                ).forEach { (onId, offId, text) ->
                    root.setTextViewText(onId, text)
                    root.setTextViewText(offId, text)
                    // An enabled alarm shows the time and when views, and a disabled one shows
                    // their off variants.
                    root.setViewVisibility(onId, if (it.on) View.VISIBLE else View.GONE)
                    root.setViewVisibility(offId, if (it.on) View.GONE else View.VISIBLE)
                }
            }
        }

        // Every id gets the same RemoteViews object.
        ids.forEach { manager.updateAppWidget(it, root) }
    }

    /**
     * A resize or other options change rebuilds the whole layout for this widget.
     */
    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, appWidgetId: Int, options: Bundle) =
        onUpdate(context, manager, intArrayOf(appWidgetId))

    private data class Row(val root: Int, val time: Int, val timeOff: Int, val name: Int, val whenLabel: Int, val whenOff: Int)

    private companion object {
        // Each entry's list position picks its row, so the first entry fills row1.
        val ROWS = listOf(
            Row(R.id.row1, R.id.time1, R.id.time1_off, R.id.name1, R.id.when1, R.id.when1_off),
            Row(R.id.row2, R.id.time2, R.id.time2_off, R.id.name2, R.id.when2, R.id.when2_off),
            Row(R.id.row3, R.id.time3, R.id.time3_off, R.id.name3, R.id.when3, R.id.when3_off),
            Row(R.id.row4, R.id.time4, R.id.time4_off, R.id.name4, R.id.when4, R.id.when4_off),
            Row(R.id.row5, R.id.time5, R.id.time5_off, R.id.name5, R.id.when5, R.id.when5_off),
        )
    }
}
