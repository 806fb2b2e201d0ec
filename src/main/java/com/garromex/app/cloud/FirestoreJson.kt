package com.garromex.app.cloud

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Firestore's REST wire format — typed values (`stringValue`, `integerValue`…) and
 * query results — as plain Kotlin types, so the rest of the app never touches that
 * shape: a field is a String, a Long, a Double, a Boolean, a [Ts], a nested Map or a
 * List.
 */
object FirestoreJson {

    /**
     * A Firestore `timestampValue`, in epoch millis.
     *
     * Timestamps need their own type for the round trip: writing a plain `Long` encodes
     * an `integerValue` and Firestore stores a *number*. On the way back it also tells
     * them apart.
     */
    data class Ts(val millis: Long)

    /** Encode one Kotlin value as a Firestore `Value` object. */
    fun value(v: Any?): JSONObject = when (v) {
        /**
         * Encodes as nullValue, which read() turns back into null, so null round-trips.
         */
        null       -> JSONObject().put("nullValue", JSONObject.NULL)
        is String  -> JSONObject().put("stringValue", v)
        is Boolean -> JSONObject().put("booleanValue", v)
        // integerValue is a string per the REST API (it can exceed JSON number precision).
        is Int, is Long -> JSONObject().put("integerValue", v.toString())
        is Double, is Float -> JSONObject().put("doubleValue", (v as Number).toDouble())
        // RFC 3339 timestamp (java.time toString is one).
        is Ts      -> JSONObject().put("timestampValue", Instant.ofEpochMilli(v.millis).toString())
        is Map<*, *> -> JSONObject().put("mapValue", JSONObject().put("fields", fields(v)))
        is List<*> -> JSONObject().put("arrayValue", JSONObject().put(
            "values", JSONArray().apply { for (x in v) put(value(x)) }))
        else       -> error("not a Firestore value: ${v::class.simpleName}")
    }

    /** Encode a Kotlin map as a Firestore `Document.fields` object. */
    fun fields(m: Map<*, *>): JSONObject = JSONObject().apply {
        // Keys must be Strings; any other key type throws ClassCastException.
        for ((k, v) in m) put(k as String, value(v))
    }

    /** Decode a Firestore `Value` object back into a Kotlin value. */
    fun read(v: JSONObject): Any? = when {
        v.has("stringValue")   -> v.getString("stringValue")
        // A string outside the Long range throws NumberFormatException here.
        v.has("integerValue")  -> v.getString("integerValue").toLong()     // comes as string
        v.has("booleanValue")  -> v.getBoolean("booleanValue")
        v.has("doubleValue")   -> v.getDouble("doubleValue")
        v.has("timestampValue") -> Ts(Instant.parse(v.getString("timestampValue")).toEpochMilli())
        // A map with no fields may come without `fields`; readFields then yields an empty map.
        v.has("mapValue")      -> readFields(v.getJSONObject("mapValue").optJSONObject("fields"))
        v.has("arrayValue")    -> {
            // `values` is omitted on an empty array rather than sent as [].
            val a = v.getJSONObject("arrayValue").optJSONArray("values")
            if (a == null) emptyList()
            else List(a.length()) { i -> read(a.getJSONObject(i)) }
        }
        else                   -> null                                     // nullValue and unknowns
    }

    /** Decode a Firestore `Document.fields` object into a Kotlin map. */
    fun readFields(f: JSONObject?): Map<String, Any?> {
        if (f == null) return emptyMap()
        // LinkedHashMap keeps the fields in the order they appear in the JSON.
        val out = LinkedHashMap<String, Any?>()
        for (k in f.keys()) out[k] = read(f.getJSONObject(k))
        return out
    }

    /**
     * One document, with typed accessors over its decoded [fields]; each returns null
     * when the field is missing or of another type.
     */
    class Doc(
        val id: String,
        val fields: Map<String, Any?>,
        /** The document's `updateTime` — pin writes to it for optimistic concurrency, so a
         *  lost race fails instead of silently overwriting a concurrent write. */
        val updateTime: String?,
    ) {
        fun str(k: String): String?      = fields[k] as? String
        /**
         * A doubleValue is accepted too and truncated toward zero: 3.9 gives 3, -3.9 gives -3.
         */
        fun long(k: String): Long?       = (fields[k] as? Long) ?: (fields[k] as? Double)?.toLong()
        /**
         * Narrowing keeps the low 32 bits, so 4294967297 (2^32 + 1) gives 1.
         */
        fun int(k: String): Int?         = long(k)?.toInt()
        fun bool(k: String): Boolean?    = fields[k] as? Boolean
        fun time(k: String): Long?       = (fields[k] as? Ts)?.millis
        /**
         * Unchecked cast; maps built by readFields always have String keys.
         */
        fun map(k: String): Map<String, Any?>? = fields[k] as? Map<String, Any?>
    }

    /** `runQuery` results: keep order, drop rows without a `document`. */
    fun queryDocs(a: JSONArray): List<Doc> = buildList {
        for (i in 0 until a.length()) a.getJSONObject(i).optJSONObject("document")?.let { add(doc(it)) }
    }

    /**
     * The id is the last path segment, so `projects/p/databases/(default)/documents/users/abc`
     * gives `abc`. A missing `name` gives an empty id, and a missing `updateTime` gives null.
     */
    fun doc(o: JSONObject): Doc = Doc(
        id = o.optString("name").substringAfterLast('/'),
        fields = readFields(o.optJSONObject("fields")),
        updateTime = o.optString("updateTime").takeIf { it.isNotEmpty() },
    )

    /** `documents.list` results. */
    fun docs(list: JSONObject): List<Doc> {
        // No `documents` key yields an empty list instead of an error.
        val a = list.optJSONArray("documents") ?: return emptyList()
        return buildList { for (i in 0 until a.length()) add(doc(a.getJSONObject(i))) }
    }

    /**
     * One `documents:commit` write entry. Unless [create], `updateMask` lists the map's keys
     * plus [mask], so only those fields are written and the ones in [mask] the map omits are
     * removed; with it the update replaces the document's whole field set.
     * [serverStamps] lists fields to stamp with the commit's request time. [precondition]
     * pins the write to that `updateTime` of the document; otherwise [exists] = true/false
     * adds an existence precondition; null adds none.
     */
    fun write(
        name: String,
        fields: Map<String, Any?>,
        create: Boolean = false,
        serverStamps: List<String> = emptyList(),
        exists: Boolean? = null,
        precondition: String? = null,
        mask: List<String> = emptyList(),
    ): JSONObject = JSONObject()
        .put("update", JSONObject().put("name", name).put("fields", fields(fields)))
        .apply {
            // Both the listed keys AND the deleted ones: naming a field the map omits in the
            // mask is what drops it from the document.
            if (!create) put("updateMask", JSONObject().put("fieldPaths", JSONArray(fields.keys + mask)))
            // One REQUEST_TIME transform per listed field path, applied by the server at commit.
            if (serverStamps.isNotEmpty()) put("updateTransforms", JSONArray(serverStamps.map {
                JSONObject().put("fieldPath", it).put("setToServerValue", "REQUEST_TIME")
            }))
            // precondition wins: when it is set, [exists] is ignored, since only one currentDocument
            // precondition is put.
            precondition?.let { put("currentDocument", JSONObject().put("updateTime", it)) }
                ?: exists?.let { put("currentDocument", JSONObject().put("exists", it)) }
        }
}
