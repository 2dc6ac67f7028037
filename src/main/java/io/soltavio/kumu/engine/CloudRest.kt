package io.soltavio.kumu.engine

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Firestore REST shaping: typed-value decode, runQuery parsing, the prune decision and
 * request bodies.
 */
object CloudRest {

    // ---- Firestore typed-value decode ----
    fun fromValue(v: JSONObject): Any = when {
        // Unrecognised value types also decode to JSONObject.NULL.
        v.has("nullValue") -> JSONObject.NULL
        v.has("stringValue") -> v.getString("stringValue")
        v.has("booleanValue") -> v.getBoolean("booleanValue")
        // Firestore REST sends integerValue as a decimal string, so it is parsed here; a
        // non-numeric string throws NumberFormatException.
        v.has("integerValue") -> v.getString("integerValue").toLong()
        v.has("doubleValue") -> v.getDouble("doubleValue")
        v.has("timestampValue") -> v.getString("timestampValue")
        // A mapValue with no fields decodes to an empty object.
        v.has("mapValue") -> fields(v.getJSONObject("mapValue").optJSONObject("fields") ?: JSONObject())
        v.has("arrayValue") -> JSONArray().also { out ->
            val vals = v.getJSONObject("arrayValue").optJSONArray("values") ?: JSONArray()
            for (i in 0 until vals.length()) out.put(fromValue(vals.getJSONObject(i)))
        }
        else -> JSONObject.NULL
    }

    fun fields(f: JSONObject): JSONObject {
        val out = JSONObject()
        for (k in f.keys()) out.put(k, fromValue(f.getJSONObject(k)))
        return out
    }

    data class Doc(
        val id: String,
        val gen: Long,
        val rev: Int,
        val state: String,
        val alarm: JSONObject?,
        /** Lock flag; defaults false so docs without the field still parse. */
        val locked: Boolean = false,
    )

    data class Result(val docs: List<Doc>, val readTime: Long?)

    /** Parse a runQuery response array. Throws on a midway error element. readTime is taken from the
     *  last element that carries one. */
    fun parseQuery(response: JSONArray): Result {
        val docs = ArrayList<Doc>()
        var readTime: Long? = null
        for (i in 0 until response.length()) {
            val el = response.getJSONObject(i)
            if (el.has("error")) {
                throw IllegalStateException("runQuery failed midway: ${el.getJSONObject("error").optString("message")}")
            }
            // An element without a document can still carry readTime, so it is read before the
            // document check; a later readTime overwrites an earlier one.
            val rt = el.optString("readTime")
            if (rt.isNotEmpty()) {
                readTime = Instant.parse(rt).toEpochMilli()
            }
            // Elements that have no document, such as a readTime-only element from an empty
            // result, add no Doc.
            val doc = el.optJSONObject("document") ?: continue
            doc(doc)?.let { docs += it }
        }
        return Result(docs, readTime)
    }

    private fun doc(d: JSONObject): Doc {
        // A document without a fields object throws here.
        val f = fields(d.getJSONObject("fields"))
        // gen is the document's createTime in epoch millis, which is the value the prune compares
        // against readTime.
        return Doc(
            id = d.getString("name").substringAfterLast('/'),
            gen = Instant.parse(d.getString("createTime")).toEpochMilli(),
            rev = f.getLong("rev").toInt(),
            state = f.getString("state"),
            alarm = f.optJSONObject("alarm"),
            // Absent field → false.
            locked = f.optBoolean("locked"),
        )
    }

    /**
     * The prune decision: which cached cloud ids to drop given what the cloud returned.
     * Returns empty when the response carried no readTime. Otherwise every stored id that is not
     * already removed, not in `present`, and has `gen <= readTime` is gone; ids created after the
     * read are kept.
     */
    fun gone(stored: Map<String, CloudAlarms.Mark>, present: Set<String>, readTime: Long?): List<String> {
        // Without a readTime the response cannot be dated, so nothing is pruned rather than risk
        // dropping live ids.
        if (readTime == null) return emptyList()
        // The gen <= readTime test keeps ids the query could not have seen. With readTime 900, a
        // mark with gen 1000 is kept even when absent from present. Sorting gives a stable order.
        return stored.filter { (id, m) ->
            !m.removed && id !in present && m.gen <= readTime
        }.keys.sorted()
    }

    /** Delivery write body: gen and rev fields plus at = server request time. */
    fun deliveryWrite(name: String, gen: Long, rev: Int): JSONObject =
        JSONObject()
            .put(
                "update", JSONObject()
                    .put("name", name)
                    .put(
                        "fields", JSONObject()
                            .put("gen", JSONObject().put("integerValue", gen.toString()))
                            .put("rev", JSONObject().put("integerValue", rev.toString()))
                    )
            )
            .put(
                "updateTransforms",
                JSONArray().put(
                    JSONObject().put("fieldPath", "at").put("setToServerValue", "REQUEST_TIME")
                )
            )

    /** runQuery body for the alarms collection, restricted to alarms whose targetUid equals uid. */
    fun alarmsFor(uid: String): JSONObject =
        JSONObject().put(
            "structuredQuery", JSONObject()
                .put("from", JSONArray().put(JSONObject().put("collectionId", "alarms")))
                .put(
                    "where", JSONObject().put(
                        "fieldFilter", JSONObject()
                            .put("field", JSONObject().put("fieldPath", "targetUid"))
                            .put("op", "EQUAL")
                            .put("value", JSONObject().put("stringValue", uid))
                    )
                )
        )
}
