package io.soltavio.kumu.host

import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import io.soltavio.kumu.MainActivity
import io.soltavio.kumu.engine.store.EngineDb
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part under Robolectric: what Android does to start the app (a fresh process, the
 * libraries' content providers, MainActivity), and what the web page does with the Capacitor
 * bridge: it posts plugin calls to the "androidBridge" interface and reads what comes back.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    lateinit var activity: MainActivity
    private lateinit var handler: MessageHandler
    private lateinit var plugins: Looper
    private var lastId = 0
    private var lastScript: String? = null

    /** Every message that came back, in order: answers, and events under the listener's id. */
    val messages = mutableListOf<JSONObject>()
    private val listeners = mutableMapOf<String, String>()

    init {
        // A new process holds no engine store and no Firebase app of an earlier one.
        EngineDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
    }

    fun start(): Host {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // What MlKitInitProvider does; its context outlives a test, as Robolectric keeps statics.
        MlKitContext.initializeIfNeeded(app)
        // WorkManager with the host's network: a test releases the constraints of a job.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" },
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        plugins = (Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }
            .get(activity.bridge) as HandlerThread).looper
        idle()
        return this
    }

    /** Registers the page's listener for [event]; what it hears is in [messages] as [eventOf]. */
    fun listen(event: String) {
        listeners[post("addListener", JSONObject().put("eventName", event))] = event
    }

    /** The event that [message] carries, or null for an answer. */
    fun eventOf(message: JSONObject): String? = listeners[message.optString("callbackId")]

    /** Posts one call as the page does and waits for its answer: data, or error with its message. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(method, options)
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            messages.lastOrNull { it.optString("callbackId") == id }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no answer to $method" }
            Thread.sleep(20)
        }
    }

    /** Runs what the plugin thread and the main thread have queued, collecting each script sent. */
    fun idle() {
        shadowOf(plugins).idle()
        val main = shadowOf(Looper.getMainLooper())
        do {
            if (!main.isIdle) main.runOneTask()
            val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
            // Each script is a new string, so one seen before is not taken twice.
            if (script != null && script !== lastScript) {
                lastScript = script
                messages += JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            }
        } while (!main.isIdle)
    }

    /** Posts one call as the page does, without waiting; returns its callback id. */
    fun post(method: String, options: JSONObject): String {
        val id = (++lastId).toString()
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "AlarmEngine")
                .put("methodName", method).put("options", options).toString(),
        )
        return id
    }
}
