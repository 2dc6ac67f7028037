package io.soltavio.kumu.engine

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import io.soltavio.kumu.R
import io.soltavio.kumu.engine.schedule.PauseAll
import io.soltavio.kumu.engine.store.EngineDb
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The Quick Settings tile: shows the pause, or the next alarm. A tap takes a day off
 * ([PauseAll.dayOffTarget]), or lifts a pause that stands.
 */
class PauseTileService : TileService() {

    override fun onStartListening() = show()

    override fun onClick() {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val pause = Scheduler.pauseAll(this)
        if (pause != null && pause.activeAt(now, zone)) {
            Scheduler.setPauseAll(this, null)
        } else {
            val day = PauseAll.dayOffTarget(now, zone)
            Scheduler.setPauseAll(this, PauseAll(day, day.plusDays(1)))
        }
        show()
    }

    private fun show() {
        val tile = qsTile ?: return
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val locale = resources.configuration.locales[0]
        val pause = Scheduler.pauseAll(this)?.takeIf { it.activeAt(now, zone) }
        val next = NextAlarmNotice.nextOf(EngineDb.get(this).all().map { it.nextFire to it.snoozeUntil }, now)
        val (state, label, subtitle) = when {
            pause != null && pause.from <= today -> Triple(
                Tile.STATE_ACTIVE, getString(R.string.tile_paused),
                getString(R.string.tile_back_on, NextAlarmNotice.dayText(today, pause.until, locale)),
            )
            pause != null -> Triple(
                Tile.STATE_ACTIVE, getString(R.string.tile_planned),
                getString(R.string.tile_from, NextAlarmNotice.dayText(today, pause.from, locale)),
            )
            next != null -> Triple(
                Tile.STATE_INACTIVE, getString(R.string.tile_day_off),
                getString(R.string.tile_next, CLOCK.format(Instant.ofEpochMilli(next).atZone(zone))),
            )
            else -> Triple(Tile.STATE_INACTIVE, getString(R.string.tile_day_off), getString(R.string.tile_idle))
        }
        tile.state = state
        tile.label = label
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = subtitle
        tile.updateTile()
    }

    companion object {
        private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

        /** Asks the system to update the tile. */
        fun refresh(context: Context) =
            requestListeningState(context, ComponentName(context, PauseTileService::class.java))
    }
}
