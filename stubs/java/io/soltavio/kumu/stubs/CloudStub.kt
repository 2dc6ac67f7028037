// A stand-in for the Google services that CloudSync talks to, which are not reachable here: a small
// Firestore (REST: documents:runQuery and documents:commit, documents kept in memory) and a plain
// token exchange (a sign-in service: any refresh token gets an id token). It serves HTTP on loopback.
package io.soltavio.kumu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CloudStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Documents by full name, each with its name, fields, createTime and updateTime. */
    private val documents = TreeMap<String, JSONObject>()

    init {
        server.createContext("/v1/token", ::token)
        server.createContext("/v1/projects/", ::documents)
        server.start()
    }

    /** The root that stands for https://firestore.googleapis.com/v1 and https://securetoken.googleapis.com/v1. */
    fun root() = "http://127.0.0.1:${server.address.port}/v1"

    @Synchronized
    fun document(name: String): JSONObject? = documents[name]

    override fun close() = server.stop(0)

    private fun token(exchange: HttpExchange) {
        val refresh = body(exchange).split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == "refresh_token" }?.let { URLDecoder.decode(it[1], "UTF-8") }
        if (refresh.isNullOrEmpty()) return answer(exchange, 400, error(400, "INVALID_REFRESH_TOKEN"))
        // Any nonempty refresh token is accepted, and the id token is just the prefix plus that
        // token, unlike the real token service, which checks the refresh token and issues a signed
        // id token.
        answer(exchange, 200, JSONObject().put("id_token", TOKEN_PREFIX + refresh).put("refresh_token", refresh)
            .put("expires_in", "3600").toString())
    }

    private fun documents(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")
        if (auth == null || !auth.startsWith("Bearer $TOKEN_PREFIX")) return answer(exchange, 401, error(401, "UNAUTHENTICATED"))
        val path = exchange.requestURI.path.removePrefix("/v1/")
        try {
            val request = JSONObject(body(exchange))
            when {
                path.endsWith("/documents:runQuery") -> answer(exchange, 200, runQuery(path.removeSuffix(":runQuery"), request))
                path.endsWith("/documents:commit") -> answer(exchange, 200, commit(request))
                else -> answer(exchange, 404, error(404, "NOT_FOUND"))
            }
        } catch (e: JSONException) {
            answer(exchange, 400, error(400, e.message))
        } catch (e: IllegalArgumentException) {
            answer(exchange, 400, error(400, e.message))
        }
    }

    /** The documents directly in the queried collection whose field equals the filter's value. */
    @Synchronized
    private fun runQuery(parent: String, request: JSONObject): String {
        val query = request.getJSONObject("structuredQuery")
        val collection = query.getJSONArray("from").getJSONObject(0).getString("collectionId")
        val filter = query.getJSONObject("where").getJSONObject("fieldFilter")
        // Only one EQUAL field filter on the first "from" entry is served; orderBy and limit are
        // not read, and composite filters fail, unlike Firestore, which supports them.
        require(filter.getString("op") == "EQUAL") { "only EQUAL filters" }
        val field = filter.getJSONObject("field").getString("fieldPath")
        val value = filter.getJSONObject("value").toString()
        val readTime = Instant.now().toString()
        val out = JSONArray()
        for (doc in documents.values) {
            val parts = doc.getString("name").removePrefix("$parent/").split("/")
            val actual = doc.getJSONObject("fields").optJSONObject(field)
            if (parts.size == 2 && parts[0] == collection && actual?.toString() == value) {
                out.put(JSONObject().put("document", doc).put("readTime", readTime))
            }
        }
        // An empty result still tells its read time.
        if (out.length() == 0) out.put(JSONObject().put("readTime", readTime))
        return out.toString()
    }

    /** Applies update (with REQUEST_TIME transforms) and delete writes, all at one commit time. */
    @Synchronized
    private fun commit(request: JSONObject): String {
        val now = Instant.now().toString()
        val writes = request.getJSONArray("writes")
        val results = JSONArray()
        for (i in 0 until writes.length()) {
            val write = writes.getJSONObject(i)
            if (write.has("delete")) {
                documents.remove(write.getString("delete"))
                results.put(JSONObject())
                continue
            }
            val update = write.getJSONObject("update")
            val name = update.getString("name")
            val fields = JSONObject((update.optJSONObject("fields") ?: JSONObject()).toString())
            val transforms = write.optJSONArray("updateTransforms") ?: JSONArray()
            val transformResults = JSONArray()
            for (t in 0 until transforms.length()) {
                val transform = transforms.getJSONObject(t)
                // Only the REQUEST_TIME server value is accepted, unlike Firestore, which also
                // offers increment and array transforms; updateMask and preconditions are not
                // read, so each update replaces the whole document.
                require(transform.optString("setToServerValue") == "REQUEST_TIME") { "unsupported transform $transform" }
                val time = JSONObject().put("timestampValue", now)
                fields.put(transform.getString("fieldPath"), time)
                transformResults.put(time)
            }
            documents[name] = JSONObject().put("name", name).put("fields", fields)
                .put("createTime", documents[name]?.getString("createTime") ?: now).put("updateTime", now)
            results.put(JSONObject().put("updateTime", now).put("transformResults", transformResults))
        }
        return JSONObject().put("writeResults", results).put("commitTime", now).toString()
    }

    private companion object {
        const val TOKEN_PREFIX = "id-"

        fun error(code: Int, message: String?) =
            JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString()

        fun body(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        fun answer(exchange: HttpExchange, code: Int, json: String) {
            val bytes = json.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
