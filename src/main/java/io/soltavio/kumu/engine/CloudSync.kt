package io.soltavio.kumu.engine

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs the alarms stored in Firestore for the signed-in account to this device and
 * sends delivery reports back. A sync runs hourly and whenever [now] is called; a
 * request that lands while a pass runs causes another pass.
 */
object CloudSync {
    private const val TAG = "KumuCloud"
    private const val HOURLY = "cloud-sync-hourly"
    private const val NOW = "cloud-sync-now"

    /** The signed-in session: uid, tokens and ids for this device. */
    private const val PREFS = "kumu_cloud_session"
    /** The last owner's user id, kept after sign-out, to notice a switch of account. */
    private const val OWNER = "kumu_cloud_owner"
    private const val REQUESTS = "requests"

    /** Delivery reports to send, per alarm id as "gen:rev", kept until sent. */
    private const val REPORTS = "kumu_cloud_reports"

    /**
     * A sign-in under a different account than the last owner forgets that owner's alarms and
     * drops its pending reports before the new session is stored.
     */
    fun save(context: Context, session: Session) {
        val owner = context.getSharedPreferences(OWNER, Context.MODE_PRIVATE)
        // When signed out, the kept owner uid still detects a switch of account.
        val from = load(context)?.uid ?: owner.getString("uid", null)
        if (from != null && from != session.uid) {
            CloudAlarms.forget(context, from)
            context.getSharedPreferences(REPORTS, Context.MODE_PRIVATE).edit().clear().apply()
        }
        owner.edit().putString("uid", session.uid).apply()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("uid", session.uid)
            .putString("refreshToken", session.refreshToken)
            .putString("apiKey", session.apiKey)
            .putString("projectId", session.projectId)
            .putString("deviceId", session.deviceId)
            .apply()
        // KEEP leaves an already scheduled hourly sync and its timing untouched when a session is
        // saved again.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            HOURLY, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<Job>(1, TimeUnit.HOURS)
                .setConstraints(online()).build(),
        )
        now(context)
    }

    /**
     * Signs out: forgets the session's alarms, cancels the sync work and wipes the
     * session and the pending reports.
     */
    fun clear(context: Context) {
        // This runs before the session is wiped, because load needs the stored uid.
        load(context)?.let { CloudAlarms.forget(context, it.uid) }
        WorkManager.getInstance(context).cancelUniqueWork(NOW)
        // The owner's uid stays, so the next sign-in can tell whether the account changed.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences(REPORTS, Context.MODE_PRIVATE).edit().clear().apply()
        WorkManager.getInstance(context).cancelUniqueWork(HOURLY)
    }

    /**
     * With no session stored but some alarm marks not yet removed, forgets the alarms
     * of the last known owner.
     */
    fun settle(context: Context) {
        if (load(context) != null) return // still signed in
        // An empty map passes this check too, so nothing is forgotten when no marks exist.
        if (CloudAlarms.marks(context).values.all { it.removed }) return
        CloudAlarms.forget(context, context.getSharedPreferences(OWNER, Context.MODE_PRIVATE).getString("uid", null) ?: "")
    }

    /**
     * Any missing field counts as signed out.
     */
    fun load(context: Context): Session? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Session(
            uid = p.getString("uid", null) ?: return null,
            refreshToken = p.getString("refreshToken", null) ?: return null,
            apiKey = p.getString("apiKey", null) ?: return null,
            projectId = p.getString("projectId", null) ?: return null,
            deviceId = p.getString("deviceId", null) ?: return null,
        )
    }

    /** A change landed: pull again as soon as the network allows. */
    fun now(context: Context) {
        if (load(context) == null) return
        // The job compares this counter before and after a pass. apply updates the in-memory value
        // at once, so a running pass sees the bump.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(REQUESTS, requests(context) + 1).apply()
        // KEEP ignores this request while a job is queued or running. The counter bump above is
        // what makes a running job take another pass.
        WorkManager.getInstance(context).enqueueUniqueWork(
            NOW, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<Job>()
                .setConstraints(online())
                // Retry after half a minute, growing linearly.
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS).build(),
        )
    }

    private fun requests(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(REQUESTS, 0)

    /** A report to deliver: the alarm's generation and revision. */
    fun report(context: Context, id: String, gen: Long, rev: Int) {
        context.getSharedPreferences(REPORTS, Context.MODE_PRIVATE).edit()
            .putString(id, "$gen:$rev").apply()
        // Send it now rather than at the next hourly sync.
        now(context)
    }

    fun unreport(context: Context, id: String) {
        context.getSharedPreferences(REPORTS, Context.MODE_PRIVATE).edit().remove(id).apply()
    }

    private fun online() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build()

    class Job(context: Context, params: WorkerParameters) :
        Worker(context, params) {
        override fun doWork(): Result {
            // With no session, finishing as success stops retries after sign-out.
            val session = load(applicationContext) ?: return Result.success()
            return try {
                // Run again while new requests land during a pass, up to MAX_ROUNDS passes.
                for (round in 1..MAX_ROUNDS) {
                    val before = requests(applicationContext)
                    run(applicationContext, session)
                    if (requests(applicationContext) == before) break
                }
                Result.success()
            } catch (error: IOException) {
                Log.w(TAG, "sync failed, will retry", error)
                Result.retry()
            } catch (error: Exception) {
                Log.e(TAG, "sync failed", error)
                Result.failure()
            }
        }
    }

    // Passes one sync job may take when requests keep landing.
    private const val MAX_ROUNDS = 3

    /**
     * The order is token, query, apply alarms, then reports. An IOException anywhere leaves the
     * unsent reports stored for the retry.
     */
    fun run(context: Context, session: Session) {
        val token = exchange(session)
        val response = post(
            "${firestore()}/projects/${session.projectId}" +
                "/databases/(default)/documents:runQuery",
            CloudRest.alarmsFor(session.uid).toString(), "application/json", token,
        )
        val query = CloudRest.parseQuery(JSONArray(response))
        // The session may have ended or changed while the query ran; its results are stale then.
        if (load(context)?.uid != session.uid) return
        for (doc in query.docs) {
            CloudAlarms.received(context, doc.id, doc.gen, doc.rev, doc.state, doc.alarm, doc.locked, false)
        }
        for (id in CloudRest.gone(CloudAlarms.marks(context), query.docs.map { it.id }.toSet(),
                query.readTime)) CloudAlarms.gone(context, id)
        // Without a read time, alarms missing from the results are not dropped as gone while away.
        if (query.readTime != null) CloudAlarms.dropGoneWhileAway(
            context, session.uid, query.docs.map { it.id }.toSet())
        sendReports(context, session, token)
        Log.i(TAG, "synced ${query.docs.size} alarms")
    }

    /** Deliver what was recorded, each to the alarm's own delivery document, one commit per report. */
    private fun sendReports(context: Context, session: Session, idToken: String) {
        val prefs = context.getSharedPreferences(REPORTS, Context.MODE_PRIVATE)
        // Only string entries are reports.
        val pending = prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
        val documents = "projects/${session.projectId}/databases/(default)/documents"
        pending.forEach { (id, report) ->
            val parts = report.split(":")
            // An entry that is not exactly "gen:rev" is not sent, but it is still removed below.
            val write = if (parts.size == 2) CloudRest.deliveryWrite(
                "$documents/alarms/$id/delivery/${session.deviceId}",
                parts[0].toLong(), parts[1].toInt()) else null
            if (write != null) {
                try {
                    post("${firestore()}/$documents:commit",
                        JSONObject().put("writes", JSONArray().put(write)).toString(),
                        "application/json", idToken)
                } catch (error: IllegalStateException) {
                    // HTTP error: one refused report must not block the rest, and
                    // resending it would not help.
                    Log.w(TAG, "report for $id refused, dropped", error)
                }
            }
            // Drop only the report that was sent: it may have been replaced while the
            // POST flew.
            if (prefs.getString(id, null) == report) prefs.edit().remove(id).apply()
        }
    }

    /** Firestore's REST root; the system property kumu.firestore points it elsewhere. */
    private fun firestore() = System.getProperty("kumu.firestore", "https://firestore.googleapis.com/v1")

    /** The token service's root; the system property kumu.securetoken points it elsewhere. */
    private fun secureToken() = System.getProperty("kumu.securetoken", "https://securetoken.googleapis.com/v1")

    private fun exchange(session: Session): String {
        val body = "grant_type=refresh_token" +
            "&refresh_token=" + URLEncoder.encode(session.refreshToken, "UTF-8")
        // The refresh token is exchanged for an ID token, which every Firestore call uses as its
        // bearer.
        val response = post(
            "${secureToken()}/token?key=${session.apiKey}",
            body, "application/x-www-form-urlencoded", null,
        )
        return JSONObject(response).getString("id_token")
    }

    /**
     * POSTs [body] and returns the response text. 429 and 5xx throw IOException so the
     * worker retries; other non-2xx codes throw IllegalStateException.
     */
    private fun post(url: String, body: String, contentType: String, bearer: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Kotlin's toByteArray encodes as UTF-8.
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // A failed request answers on the error stream.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, and the text is empty then.
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // Rate limiting and server errors are transient: they ride the same
            // IOException as transport failures, so the worker retries.
            if (code == 429 || code >= 500) throw IOException("HTTP $code from $url")
            // The message keeps only the first 200 characters of the response.
            check(code in 200..299) { "HTTP $code: ${text.take(200)}" }
            return text
        } finally {
            connection.disconnect()
        }
    }

    data class Session(
        val uid: String, val refreshToken: String, val apiKey: String,
        val projectId: String, val deviceId: String,
    )
}
