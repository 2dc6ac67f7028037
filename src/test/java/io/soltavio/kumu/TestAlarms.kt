package io.soltavio.kumu

import org.json.JSONArray
import org.json.JSONObject

/** An alarm as the web page sends it: weekly on every day unless [schedule] says otherwise. */
fun alarmJson(
    id: String,
    hour: Int = 7,
    minute: Int = 30,
    kind: String = "alarm",
    schedule: JSONObject = JSONObject().put("type", "weekly").put("days", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6)))
        .put("everyWeeks", 1).put("startDate", "2026-01-01"),
): JSONObject = JSONObject()
    .put("id", id).put("kind", kind).put("name", "Wake $id")
    .put("time", JSONObject().put("hour", hour).put("minute", minute))
    .put("schedule", schedule)
    .put("extraDates", JSONArray()).put("end", JSONObject().put("type", "never"))
    .put("firedCount", 0).put("enabled", true)
    .put("skip", JSONObject().put("shabbat", false).put("holidays", false))
