package io.soltavio.kumu.engine.schedule

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * How a ring runs: its heard rounds, how it vibrates, an optional crescendo and how long
 * it lasts at most. A [State] can be asked for every whole second after the start.
 */
data class RingPlan(
    /** Heard rounds, in order. The ring repeats after the last one. */
    val rounds: List<Round>,
    /** How vibration is used. One of off, on, only, first. */
    val vibration: String,
    /** Seconds of vibration alone before the first sound, when [vibration] is "first". */
    val vibrateFirstSeconds: Int,
    /** Quiet at the start, raised by steps. Null when the volume is not raised. */
    val crescendo: Crescendo?,
    /** The ring stops after this many seconds. */
    val totalSeconds: Int,
    val volumeFloorPercent: Int,
)
{
    data class Round(val seconds: Int, val volumePercent: Int, val pauseAfterSeconds: Int)

    data class Crescendo(val startPercent: Int, val stepSeconds: Int, val stepPercent: Int)

    /**
     * What is sounding at one whole second of the ring's life. Null from [totalSeconds] on:
     * the ring has stopped.
     */
    fun stateAt(elapsed: Int): State?
    {
        /**
         * The ring ends exactly at totalSeconds: with 300, second 299 is the last state.
         */
        if (elapsed >= totalSeconds) return null

        val vibrate = vibration != "off"
        val silentSeconds = if (vibration == "first") vibrateFirstSeconds else 0

        /**
         * Vibrate-only, no rounds, or still in the vibrate-first stretch: nothing sounds, but the
         * vibrate flag still holds.
         */
        if (vibration == "only" || rounds.isEmpty() || elapsed < silentSeconds)
            return State(vibrate, round = null, volumePercent = 0)

        // Position within the repeating cycle of rounds and pauses.
        val cycle = rounds.sumOf { it.seconds + it.pauseAfterSeconds }
        /**
         * Heard time after the vibrate-first stretch, folded into one cycle. In "gentle", second
         * 150 gives (150 - 20) % 120 = 10, inside round 0. The check keeps a zero-length cycle
         * from dividing by zero.
         */
        var inCycle = if (cycle > 0) (elapsed - silentSeconds) % cycle else 0

        for ((index, round) in rounds.withIndex())
        {
            if (inCycle < round.seconds)
                return State(vibrate, round = index, volumePercent = volumeAt(round.volumePercent, elapsed - silentSeconds))
            inCycle -= round.seconds
            // A pause is silent but keeps the vibrate flag.
            if (inCycle < round.pauseAfterSeconds) return State(vibrate, round = null, volumePercent = 0)
            inCycle -= round.pauseAfterSeconds
        }
        /**
         * Reached only when every round and pause lasts zero seconds, since a positive cycle
         * always lands inside the loop.
         */
        return State(vibrate, round = null, volumePercent = 0)
    }

    data class State(val vibrate: Boolean, val round: Int?, val volumePercent: Int)

    /**
     * heard counts from the first sound and runs on across rounds and pauses, so the crescendo
     * does not restart with each cycle.
     */
    private fun volumeAt(base: Int, heard: Int): Int
    {
        val c = crescendo ?: return base
        val floor = min(c.startPercent, base)
        // Rises in whole steps and is clamped to the round's volume.
        val risen = floor + (heard / c.stepSeconds) * c.stepPercent
        return risen.coerceIn(floor, base)
    }

    /**
     * Fails when the plan neither sounds nor vibrates, or when vibrate-first lasts as long
     * as the whole ring.
     */
    fun requireNoticeable()
    {
        require(vibration != "off" || rounds.any { it.volumePercent > 0 }) { "plan neither sounds nor vibrates" }
        require(vibration != "first" || vibrateFirstSeconds < totalSeconds) { "vibrate-first outlasts the ring" }
    }

    companion object
    {
        /** Built-in plans by name. */
        val STYLES: Map<String, RingPlan> = mapOf(
            "gentle" to RingPlan(
                rounds = listOf(Round(seconds = 120, volumePercent = 80, pauseAfterSeconds = 0)),
                vibration = "first", vibrateFirstSeconds = 20,
                crescendo = Crescendo(startPercent = 10, stepSeconds = 10, stepPercent = 10),
                totalSeconds = 300, volumeFloorPercent = 40),
            "standard" to RingPlan(
                rounds = listOf(Round(seconds = 120, volumePercent = 100, pauseAfterSeconds = 0)),
                vibration = "on", vibrateFirstSeconds = 0,
                crescendo = Crescendo(startPercent = 40, stepSeconds = 10, stepPercent = 15),
                totalSeconds = 300, volumeFloorPercent = 60),
            "hard" to RingPlan(
                rounds = listOf(Round(seconds = 60, volumePercent = 100, pauseAfterSeconds = 0)),
                vibration = "on", vibrateFirstSeconds = 0,
                crescendo = null,
                totalSeconds = 600, volumeFloorPercent = 80),
            "silent" to RingPlan(
                rounds = emptyList(),
                vibration = "only", vibrateFirstSeconds = 0,
                crescendo = null,
                totalSeconds = 120, volumeFloorPercent = 0),
        )

        fun fromJson(o: JSONObject): RingPlan
        {
            // A missing or mistyped key throws, so every other field is required. The rounds array
            // may be empty.
            fun rounds(a: JSONArray) = (0 until a.length()).map {
                val r = a.getJSONObject(it)
                val seconds = r.getInt("seconds")
                require(seconds in 5..600) { "round seconds $seconds" }
                val volume = r.getInt("volumePercent")
                require(volume in 0..100) { "round volume $volume" }
                val pause = r.getInt("pauseAfterSeconds")
                require(pause in 0..300) { "round pause $pause" }
                Round(seconds, volume, pause)
            }
            val plan = RingPlan(
                rounds = rounds(o.getJSONArray("rounds")).also { require(it.size <= 10) { "too many rounds" } },
                vibration = o.getString("vibration").also {
                    require(it in setOf("off", "on", "only", "first")) { "vibration $it" }
                },
                vibrateFirstSeconds = o.getInt("vibrateFirstSeconds").also {
                    require(it in 0..120) { "vibrateFirstSeconds $it" }
                },
                crescendo = if (o.isNull("crescendo")) null else o.getJSONObject("crescendo").let {
                    Crescendo(
                        startPercent = it.getInt("startPercent").also { v -> require(v in 0..100) },
                        stepSeconds = it.getInt("stepSeconds").also { v -> require(v in 1..120) },
                        stepPercent = it.getInt("stepPercent").also { v -> require(v in 1..100) },
                    )
                },
                totalSeconds = o.getInt("totalSeconds").also { require(it in 30..1800) { "totalSeconds $it" } },
                volumeFloorPercent = o.getInt("volumeFloorPercent").also {
                    require(it in 0..100) { "volumeFloorPercent $it" }
                },
            )
            // Cross-field checks run last, once every field is in range.
            plan.requireNoticeable()
            return plan
        }
    }
}
