/*
 * Turns incoming push messages into local work on this phone, branching on the data map's "type"
 * value. An "alarm" push is checked against the phone's clock and against an existing "push-<id>"
 * row in EngineDb. It is then built into a one-shot alarm JSON by onceAlarm and handed to
 * Scheduler.apply. A "page" push starts RingService at once, and the two cloud types parse their
 * fields and pass them to CloudAlarms. The alarm and cloud branches return without action when a
 * required field is missing or does not parse.
 */
package io.soltavio.kumu.engine

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.soltavio.kumu.engine.schedule.RingLifecycle
import io.soltavio.kumu.engine.store.EngineDb
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push commands, dispatched by the `type` data field:
 *  - cloudAlarm        — merge one alarm into the cloud set.
 *  - cloudAlarmRemoved — merge one removal.
 *  - alarm             — local one-shot, guarded against late and
 *                        duplicate deliveries.
 *  - page              — ring a page now.
 *
 * An unknown type is ignored.
 */
class KumuMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Each new token overwrites the single "token" key in the private "kumu_push" preferences;
        // apply() writes to disk in the background.
        getSharedPreferences("kumu_push", MODE_PRIVATE).edit().putString("token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"]
        Log.i(TAG, "push $type priority=${message.priority}")
        when (type) {
            "alarm" -> {
                // Both id and at must parse, or the push is dropped; at is epoch milliseconds, as
                // its comparison with currentTimeMillis shows.
                val id = data["id"]?.toIntOrNull() ?: return
                val at = data["at"]?.toLongOrNull() ?: return
                val now = System.currentTimeMillis()
                // Timing decisions use only this phone's clock.
                if (RingLifecycle.overdue(at, now) == RingLifecycle.Overdue.Missed) {
                    Log.w(TAG, "push alarm $id for $at arrived too late, dropped")
                    return
                }
                // A row that already fired means this push is a duplicate
                // delivery; recreating it would ring the same alarm twice.
                val remnant = EngineDb.get(this).byId("push-$id")
                // The lookup uses the same "push-<id>" string that onceAlarm receives below, so it
                // finds the row this push would create; a row that has not fired yet does not
                // block it.
                if (remnant != null && remnant.json.optInt("firedCount") > 0) {
                    Log.w(TAG, "push alarm $id already rang, duplicate delivery ignored")
                    return
                }
                // A late but not missed push still schedules: at = now - 5000 becomes now + 1000,
                // and onceAlarm then rounds that up to the next whole minute.
                val job = onceAlarm(
                    id = "push-$id",
                    name = data["label"] ?: "",
                    at = max(at, now + 1_000), // never schedule in the past
                    youtubeId = data["youtubeId"],
                    speakerAddress = data["speakerAddress"],
                )
                // A null nextFire is only logged here; the branch takes no further action.
                if (Scheduler.apply(this, job).nextFire == null) {
                    Log.w(TAG, "push alarm $id for $at has no reachable time on this phone")
                }
            }
            "page" -> {
                // A refused foreground start drops the page with a log entry.
                try {
                    RingService.start(
                        this,
                        RingRequest.forPage(
                            from = data["sender"] ?: "",
                            text = data["text"] ?: "",
                            speakerAddress = data["speakerAddress"],
                        ),
                    )
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "page dropped: foreground start refused at priority ${message.priority}", e)
                }
            }
            "cloudAlarm" -> {
                val id = data["id"] ?: return
                // gen must parse as a Long and rev as an Int; an "alarm" body that is not valid
                // JSON becomes null instead of throwing, and "locked" is null unless it is exactly
                // "true" or "false".
                val gen = data["gen"]?.toLongOrNull() ?: return
                val rev = data["rev"]?.toIntOrNull() ?: return
                CloudAlarms.received(
                    context = this,
                    id = id,
                    gen = gen,
                    rev = rev,
                    state = data["state"] ?: "",
                    alarm = data["alarm"]?.let { runCatching { JSONObject(it) }.getOrNull() },
                    locked = data["locked"]?.toBooleanStrictOrNull(),
                )
            }
            "cloudAlarmRemoved" -> {
                // A removal needs the same gen, rev and id as an update but carries no alarm body.
                val gen = data["gen"]?.toLongOrNull() ?: return
                val rev = data["rev"]?.toIntOrNull() ?: return
                val id = data["id"] ?: return
                CloudAlarms.removed(this, id, gen, rev)
            }
        }
    }

    /** A one-shot alarm named by an explicit wall-clock instant. */
    private fun onceAlarm(
        id: String,
        name: String,
        at: Long,
        youtubeId: String?,
        speakerAddress: String?,
    ): JSONObject {
        // The instant is read in the phone's default zone. 07:29:15 becomes 07:30:00, while an
        // instant already on the minute is kept. 23:59:30 rolls to 00:00 on the next day, and the
        // schedule date follows because it is taken from the rounded time.
        var time = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
        // Round up to the next whole minute.
        if (time.second != 0 || time.nano != 0) {
            time = time.plusMinutes(1).withSecond(0).withNano(0)
        }
        val json = JSONObject()
            .put("id", id)
            .put("kind", "alarm")
            .put("name", name)
            .put("time", JSONObject().put("hour", time.hour).put("minute", time.minute))
            .put("schedule", JSONObject().put("type", "once").put("date", time.toLocalDate().toString()))
            .put("extraDates", JSONArray())
            .put("end", JSONObject().put("type", "never"))
            .put("firedCount", 0)
            .put("enabled", true)
            .put("pausedUntil", JSONObject.NULL)
            .put("skip", JSONObject().put("shabbat", false).put("holidays", false))
        // Any non-null youtubeId, even an empty one, selects YouTube sound over the tone, and any
        // non-null speakerAddress selects the speaker over the phone.
        val sound = youtubeId?.let { JSONObject().put("type", "youtube").put("videoId", it) }
            ?: JSONObject().put("type", "tone")
        val output = speakerAddress?.let { JSONObject().put("type", "speaker").put("address", it) }
            ?: JSONObject().put("type", "phone")
        return json.put("sound", sound).put("output", output)
    }
}
