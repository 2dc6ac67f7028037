package io.soltavio.kumu.engine.store

import org.json.JSONObject

/**
 * A stored alarm: the full alarm [json] alongside its scheduling fields
 * ([nextFire], [snoozeUntil], [snoozeCount]).
 */
data class AlarmRow(
    val code: Int,
    val id: String,
    val json: JSONObject,
    val nextFire: Long?,
    val snoozeUntil: Long?,
    val snoozeCount: Int,
)
