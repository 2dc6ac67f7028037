package io.soltavio.kumu.host

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (./start CALLS.json): runs Kumu and makes the calls of the file as its web page would,
 * printing a line for each answer (its data, or the rejection) and for each event.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val calls = JSONArray(File(System.getProperty("calls")).readText())
        val host = Host().start()
        host.listen("pauseChanged")
        host.listen("cloudChanged")
        var shown = 0
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            host.call(method, call.optJSONObject("options") ?: JSONObject())
            for (message in host.messages.drop(shown)) {
                val event = host.eventOf(message)
                println(
                    when {
                        event != null -> "event $event"
                        message.optBoolean("success") -> "$method ${message.optJSONObject("data") ?: JSONObject()}"
                        else -> "$method rejected: ${message.getJSONObject("error").optString("message")}"
                    },
                )
            }
            shown = host.messages.size
        }
    }
}
