package io.soltavio.kumu.engine.schedule

/**
 * Sunrise-Wake: a screen light that builds slowly before the ring.
 *
 * Pure decisions only — no Android here.
 */
internal object Sunrise {

    /** Below this much runway there is nothing to build before the ring. */
    private const val MIN_LEAD_MS = 60_000L

    /** Unplugged, the warning shortens to this many minutes. */
    const val UNPLUGGED_MINUTES = 5L

    /** What the trigger should do about a leading warning. */
    sealed interface Decision {
        /** The ring time has already passed. */
        data object Skip : Decision

        /** Begin the surface now, rising to [ringAt]. */
        data class Show(val ringAt: Long) : Decision

        /** Defer the warning (unplugged) — re-park the trigger at [at]. */
        data class Later(val at: Long) : Decision
    }

    /** When the surface should start — null when the lead is off or there is
     *  less than a minute before the ring. */
    fun startAt(ringAt: Long, minutes: Int, now: Long): Long? {
        // Less than one minute of runway means no surface. For example, minutes=10 with the ring 3
        // minutes away starts at now+1s, not 7 minutes in the past.
        if (minutes <= 0 || ringAt - now < MIN_LEAD_MS) return null
        // Never start before one second past "now".
        return maxOf(ringAt - minutes * 60_000L, now + 1_000)
    }

    /** Unplugged, only the short end of the warning survives — and the reveal
     *  waits for that end. */
    fun onTrigger(now: Long, ringAt: Long, charging: Boolean, chargingOnly: Boolean): Decision {
        val unpluggedAt = ringAt - UNPLUGGED_MINUTES * 60_000L
        return when {
            // A ring time in the past skips before any charging check.
            ringAt <= now -> Decision.Skip
            // On the charger, or when the warning is not charger-only, the full warning shows now.
            charging || !chargingOnly -> Decision.Show(ringAt)
            // Unplugged with the ring 20 minutes away, the trigger is re-parked 15 minutes from
            // now. Within the last 5 minutes it shows immediately.
            unpluggedAt > now -> Decision.Later(unpluggedAt)
            else -> Decision.Show(ringAt)
        }
    }

    /** Linear rise from [startedAt] to [ringAt], clamped to 0..1; 1 when there
     *  is no span. */
    fun progress(now: Long, startedAt: Long, ringAt: Long): Float {
        val span = ringAt - startedAt
        // This guards the division against a zero or negative span.
        if (ringAt <= startedAt) return 1f
        return ((now - startedAt).toFloat() / span).coerceIn(0f, 1f)
    }

    /** Quadratic curve: stays dim for most of the lead, then climbs steeply
     *  toward full brightness. */
    fun brightness(progress: Float): Float =
        (0.02f + 0.98f * progress * progress).coerceIn(0.01f, 1f)
}
