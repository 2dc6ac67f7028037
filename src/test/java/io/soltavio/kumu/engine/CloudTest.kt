/*
 * Runs cloud sync against a local CloudStub, with the Firestore and secure-token endpoints pointed
 * at the stub before the host starts. Other devices' writes go in through the stub's commit
 * endpoint, and a WorkManager test driver releases the queued sync. Results are read back through
 * the bridge's list call, EngineDb, CloudAlarms and the stub's stored documents. Push messages are
 * fed to KumuMessagingService instances built on the spot.
 */
package io.soltavio.kumu.engine

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import io.soltavio.kumu.alarmJson
import io.soltavio.kumu.engine.store.EngineDb
import io.soltavio.kumu.host.Host
import io.soltavio.kumu.stubs.CloudStub
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val cloud = CloudStub()
    private val host: Host
    private val documents = "projects/p1/databases/(default)/documents"

    init {
        // Both properties are set before Host().start(), so the stub's address is in place when
        // the host starts.
        System.setProperty("kumu.firestore", cloud.root())
        System.setProperty("kumu.securetoken", cloud.root())
        host = Host().start()
        host.listen("cloudChanged")
    }

    @After
    fun stop() = cloud.close()

    private fun listed() = host.call("list").getJSONObject("data").getJSONArray("alarms").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** A value in Firestore's typed form. */
    private fun typed(v: Any?): JSONObject = when (v) {
        // Recurses into objects and arrays. Int and Long become integerValue strings, so 1 becomes
        // {"integerValue":"1"}; any other type, such as a Double, hits error() and fails the test.
        null, JSONObject.NULL -> JSONObject().put("nullValue", JSONObject.NULL)
        is String -> JSONObject().put("stringValue", v)
        is Boolean -> JSONObject().put("booleanValue", v)
        is Int, is Long -> JSONObject().put("integerValue", v.toString())
        is JSONObject -> JSONObject().put("mapValue", JSONObject().put("fields", JSONObject().also { f -> v.keys().forEach { f.put(it, typed(v.get(it))) } }))
        is JSONArray -> JSONObject().put("arrayValue", JSONObject().put("values", JSONArray((0 until v.length()).map { typed(v.get(it)) })))
        else -> error("untyped $v")
    }

    /** A write of another device, with the same commit call. */
    private fun commit(write: JSONObject) {
        // The bearer token differs from the signed-in device's session, and the test fails unless
        // the stub answers 200.
        val connection = URL("${cloud.root()}/$documents:commit").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer id-other-device")
        connection.outputStream.use { it.write(JSONObject().put("writes", JSONArray().put(write)).toString().toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    /**
     * Writes rev 1, state active and the alarm JSON; uid picks the target account, so a seed for
     * u2 must stay out of the u1 session's list.
     */
    private fun seed(id: String, uid: String = "u1", locked: Boolean = true) = commit(
        JSONObject().put("update", JSONObject().put("name", "$documents/alarms/$id").put("fields", JSONObject()
            .put("targetUid", typed(uid)).put("rev", typed(1)).put("state", typed("active"))
            .put("alarm", typed(alarmJson(id))).put("locked", typed(locked)))),
    )

    /**
     * Device id d1 later names the delivery document checked under alarms/c1/delivery.
     */
    private fun signIn() = host.call("setCloudSession", JSONObject().put("uid", "u1").put("refreshToken", "r1")
        .put("apiKey", "k1").put("projectId", "p1").put("deviceId", "d1"))

    /** Runs the pending sync job, its network constraint met as the host's network would. */
    private fun sync() {
        // Unfinished runs of the unique work cloud-sync-now get their constraints marked met
        // through the test driver, and host.idle() then lets them complete; finished runs are
        // skipped.
        val driver = WorkManagerTestInitHelper.getTestDriver(host.app)!!
        WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("cloud-sync-now").get()
            .filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
        host.idle()
    }

    @Test
    fun signInSyncsTheAccountsAlarmsAndReportsTheirDelivery() {
        seed("c1")
        seed("c2", uid = "u2")
        signIn()
        sync()
        val alarm = listed().single()
        assertEquals("c1", alarm.getJSONObject("alarm").getString("id"))
        assertEquals(listOf(true, true), listOf(alarm.getBoolean("fromCloud"), alarm.getBoolean("locked")))
        assertTrue(alarm.getLong("nextFire") > System.currentTimeMillis())
        assertTrue(host.messages.any { host.eventOf(it) == "cloudChanged" })
        // The receipt's gen must equal the document's createTime in epoch milliseconds, its rev
        // the seeded 1, and at must hold a timestamp.
        val delivery = cloud.document("$documents/alarms/c1/delivery/d1")!!.getJSONObject("fields")
        val created = Instant.parse(cloud.document("$documents/alarms/c1")!!.getString("createTime")).toEpochMilli()
        assertEquals(created.toString(), delivery.getJSONObject("gen").getString("integerValue"))
        assertEquals("1", delivery.getJSONObject("rev").getString("integerValue"))
        assertTrue(delivery.getJSONObject("at").has("timestampValue"))
    }

    @Test
    fun anAlarmGoneFromTheCloudIsRemovedAndStaysDeleted() {
        seed("c1")
        signIn()
        sync()
        commit(JSONObject().put("delete", "$documents/alarms/c1"))
        host.call("syncNow")
        sync()
        assertTrue(listed().isEmpty())
        // Re-applying the same id must fail with alarm was deleted, so the cloud removal outlives
        // the row.
        val again = host.call("apply", JSONObject().put("alarm", alarmJson("c1")))
        assertEquals("alarm was deleted", again.getJSONObject("error").getString("message"))
    }

    @Test
    fun restoreCloudTakesBackACloudAlarmRemovedHere() {
        seed("c1")
        signIn()
        sync()
        // A local remove hides the cloud alarm; restoreCloud followed by a sync brings the same id
        // back.
        host.call("remove", JSONObject().put("id", "c1"))
        assertTrue(listed().isEmpty())
        host.call("restoreCloud", JSONObject().put("id", "c1"))
        sync()
        assertEquals("c1", listed().single().getJSONObject("alarm").getString("id"))
    }

    @Test
    fun signOutForgetsTheAccountsAlarms() {
        seed("c1")
        signIn()
        sync()
        // After sign-out the alarm is still listed but flagged foreign, and CloudAlarms.marks is
        // empty.
        host.call("clearCloudSession")
        val alarm = listed().single()
        assertTrue(alarm.getBoolean("foreign"))
        assertTrue(CloudAlarms.marks(host.app).isEmpty())
    }

    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(KumuMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun cloudPushesArmAndRemoveAnAlarm() {
        // gen and rev travel as strings; the removal push keeps gen 5 with a higher rev and takes
        // c9 away.
        push("type" to "cloudAlarm", "id" to "c9", "gen" to "5", "rev" to "1", "state" to "active",
            "alarm" to alarmJson("c9").toString(), "locked" to "true")
        val alarm = listed().single()
        assertEquals(listOf(true, true), listOf(alarm.getBoolean("fromCloud"), alarm.getBoolean("locked")))
        push("type" to "cloudAlarmRemoved", "id" to "c9", "gen" to "5", "rev" to "2")
        assertTrue(listed().isEmpty())

        // A newer delivery that is no longer active removes the alarm and holds it as removed.
        push("type" to "cloudAlarm", "id" to "c8", "gen" to "5", "rev" to "1", "state" to "active",
            "alarm" to alarmJson("c8").toString())
        push("type" to "cloudAlarm", "id" to "c8", "gen" to "5", "rev" to "2", "state" to "deleted")
        assertTrue(listed().isEmpty())
        assertTrue(CloudAlarms.fromCloud(host.app).isEmpty())
    }

    @Test
    fun alarmAndPagePushesRingAndANewTokenIsKept() {
        val at = System.currentTimeMillis() + 3_600_000L
        push("type" to "alarm", "id" to "7", "at" to at.toString(), "label" to "Flight")
        val row = EngineDb.get(host.app).byId("push-7")!!
        assertEquals("Flight", row.json.getString("name"))
        // The expected time rounds up to the next whole minute, even from an exact minute: at =
        // 120_500 ms gives 180_000, and at = 120_000 also gives 180_000.
        assertEquals((at / 60_000 + 1) * 60_000, row.nextFire)
        // This at lies an hour in the past (now + 1 h − 2 h), and no push-8 row may be stored.
        push("type" to "alarm", "id" to "8", "at" to (at - 2 * 3_600_000L).toString())
        assertNull(EngineDb.get(host.app).byId("push-8"))

        // A page push starts the ring service directly; RingRequest.from reads kind, title and
        // text back from the started intent.
        push("type" to "page", "sender" to "Dana", "text" to "Dinner")
        val page = RingRequest.from(shadowOf(host.app).nextStartedService)!!
        assertEquals(listOf("page", "Dana", "Dinner"), listOf(page.kind, page.title, page.text))

        Robolectric.buildService(KumuMessagingService::class.java).create().get().onNewToken("t1")
        assertEquals("t1", host.app.getSharedPreferences("kumu_push", 0).getString("token", null))
    }
}
