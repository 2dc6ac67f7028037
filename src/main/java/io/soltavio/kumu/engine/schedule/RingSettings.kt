package io.soltavio.kumu.engine.schedule

import org.json.JSONObject

/**
 * The ring-relevant settings of one alarm.
 */
data class RingSettings(
    val plan: RingPlan,
    val snoozeEnabled: Boolean,
    val snoozeMinutes: Int,
    /** Max snoozes (1..10). */
    val snoozeMaxCount: Int,
    val holdToStop: Boolean,
    val noTouchOnShabbat: Boolean,
) {
    companion object {
        /**
         * Parse the `ring` object out of an alarm JSON and validate it.
         * Falls back to the defaults when there is no `ring` object; throws
         * `IllegalArgumentException` with the field name on an out-of-range value.
         */
        fun fromAlarm(alarm: JSONObject): RingSettings {
            // With no ring object, the defaults are returned without going through the range
            // checks below.
            val ring = alarm.optJSONObject("ring")
                ?: return RingSettings(
                    plan = RingPlan.STYLES.getValue("standard"),
                    snoozeEnabled = true,
                    snoozeMinutes = 5,
                    snoozeMaxCount = 3,
                    holdToStop = false,
                    noTouchOnShabbat = false,
                )

            val style = ring.getString("style")
            // The style must name a known preset even when an advanced plan replaces it, because
            // it is checked before the plan is chosen.
            require(RingPlan.STYLES.containsKey(style)) { "style $style" }

            val snooze = ring.getJSONObject("snooze")
            // isNull is true for both an absent key and an explicit JSON null, so either one falls
            // back to the style preset.
            val plan = if (ring.isNull("advanced"))
                RingPlan.STYLES.getValue(style)
            else
                RingPlan.fromJson(ring.getJSONObject("advanced"))

            val snoozeEnabled = snooze.getBoolean("enabled")
            // Minutes and maxCount are range-checked even when snooze is disabled. A missing
            // snooze field throws JSONException, not IllegalArgumentException.
            val snoozeMinutes = snooze.getInt("minutes").also { require(it in 1..60) { "snooze minutes $it" } }
            val snoozeMaxCount = snooze.getInt("maxCount").also { require(it in 1..10) { "snooze maxCount $it" } }

            val stop = ring.getString("stop")
            // Any value other than "tap" or "hold" is rejected, so holdToStop is false only for
            // "tap".
            require(stop == "tap" || stop == "hold") { "stop $stop" }
            val holdToStop = stop == "hold"

            return RingSettings(
                plan = plan,
                snoozeEnabled = snoozeEnabled,
                snoozeMinutes = snoozeMinutes,
                snoozeMaxCount = snoozeMaxCount,
                holdToStop = holdToStop,
                noTouchOnShabbat = ring.getBoolean("noTouchOnShabbat"),
            )
        }
    }
}
