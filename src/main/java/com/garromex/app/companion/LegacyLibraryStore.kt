/*
 * Presents a JSON document as a key-value preference store, translating each preference key into
 * reads and writes of the document's own fields. value() handles every read and derives some keys
 * from other fields, and the typed getters convert its result. write() applies a batch of changes
 * to a copy, and commit() then saves the whole document. The added dates are also handled here,
 * stored as two parallel maps. All reads use the last committed document held in json.
 */
package com.garromex.app.companion

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Exposes the legacy library JSON document through the [PreferenceStore] interface,
 * mapping preference keys onto the document's own fields.
 */
internal class LegacyLibraryStore(
    read: () -> String?,
    private val save: (String) -> Unit,
) : PreferenceStore {
    /**
     * If the read returns null, is not valid JSON, or is not an object, the store starts from an
     * empty object.
     */
    private var json = runCatching {
        read()?.let { Json.parseToJsonElement(it) } as? JsonObject
    }.getOrNull() ?: JsonObject(emptyMap())
    /**
     * On write, both "added" and "added_initial" are replaced wholesale and other fields are kept.
     * Only entries flagged initial go into "added_initial"; on read, an id missing from it counts
     * as false.
     */
    val added = LibraryAddedDates(
        read = {
            val initial = json["added_initial"] as? JsonObject
            dates("added").mapValues { (id, added) ->
                LibraryAddedDates.Entry(added, (initial?.get(id) as? JsonPrimitive)?.booleanOrNull == true)
            }
        },
        write = { dates ->
            val added = dates.mapValues { (_, value) -> JsonPrimitive(value.millis) }
            val initial = dates.filterValues { it.initial }.mapValues { JsonPrimitive(true) }
            commit(JsonObject(json + mapOf("added" to JsonObject(added), "added_initial" to JsonObject(initial))))
        },
        false
    )

    /**
     * Entries that are not numbers or are negative are dropped, and a missing or non-object field
     * gives an empty map.
     */
    private fun dates(name: String): Map<String, Long> =
        ((json[name] as? JsonObject) ?: return emptyMap()).mapNotNull { (id, value) ->
            (value as? JsonPrimitive)?.longOrNull?.takeIf { it >= 0 }?.let { id to it }
        }.toMap()

    private fun strings(value: JsonElement?): List<String> =
        ((value as? JsonArray) ?: return emptyList()).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    private fun value(key: String): JsonPrimitive? = when {
        // layout is used only when it holds an integer; otherwise grid decides, so {"grid": false}
        // gives 0, and grid true or missing gives 1.
        key == "library_view_mode" -> (json["layout"] as? JsonPrimitive)?.takeIf { it.intOrNull != null }
            ?: JsonPrimitive(if ((json["grid"] as? JsonPrimitive)?.booleanOrNull == false) 0 else 1)
        key == "library_sort" -> json["sort"] as? JsonPrimitive
        key == "library_view" -> json["view"] as? JsonPrimitive
        key == "library_view_order" -> json["viewOrder"] as? JsonPrimitive
        // The result is always a JSON array as a string, so contains() is always true here, and
        // non-string entries are dropped.
        key == "favorite_roms" -> JsonPrimitive(JsonArray(strings(json["favorites"]).map(::JsonPrimitive)).toString())
        key == "last_rom" -> json["last"] as? JsonPrimitive
        // A stored "recent" array is used as it is; otherwise ids are ordered by play time, newest
        // first, so played {a:5, b:9} gives ["b","a"].
        key == "recent_roms" -> JsonPrimitive((json["recent"] as? JsonArray ?: JsonArray(dates("played")
            .entries.sortedByDescending { it.value }.map { JsonPrimitive(it.key) })).toString())
        key.startsWith("played_") -> ((json["played"] as? JsonObject)?.get(key.removePrefix("played_")) as? JsonPrimitive)
            ?.longOrNull?.takeIf { it >= 0 }?.let(::JsonPrimitive)
        key.startsWith("romname_") -> ((json["names"] as? JsonObject)?.get(key.removePrefix("romname_")) as? JsonPrimitive)
            ?.takeIf { it.isString }
        else -> null
    }

    /**
     * The fixed keys are listed even when their fields are absent. Played ids appear only with
     * valid timestamps, but every name id is listed.
     */
    override fun keys() = setOf(
        "library_view_mode", "library_sort", "library_view", "library_view_order",
        "favorite_roms", "last_rom", "recent_roms"
    ) + dates("played").keys.map { "played_$it" } +
        ((json["names"] as? JsonObject)?.keys ?: emptySet()).map { "romname_$it" }

    override fun contains(key: String) = value(key) != null
    /**
     * A value of the wrong type yields the default, so getInt on library_view_order returns
     * default.
     */
    override fun getBoolean(key: String, default: Boolean) = value(key)?.booleanOrNull ?: default
    override fun getInt(key: String, default: Int) = value(key)?.intOrNull ?: default
    override fun getLong(key: String, default: Long) = value(key)?.longOrNull ?: default
    override fun getFloat(key: String, default: Float) = value(key)?.floatOrNull ?: default
    override fun getString(key: String, default: String?) = value(key)?.contentOrNull ?: default

    /**
     * Unknown keys are ignored. A wrong-typed value or invalid JSON text throws before commit, so
     * nothing from the batch is saved.
     */
    override fun write(values: Map<String, Any?>) {
        val next = json.toMutableMap()
        values.forEach { (key, value) -> when {
            key == "library_sort" -> next["sort"] = JsonPrimitive(value as Int)
            key == "library_view" -> next["view"] = JsonPrimitive(value as Int)
            key == "library_view_order" -> next["viewOrder"] = JsonPrimitive(value as String)
            key == "library_view_mode" -> {
                // grid is true only for mode 1, and layout keeps the exact mode, which value()
                // prefers.
                next["grid"] = JsonPrimitive(value == 1)
                next["layout"] = JsonPrimitive(value as Int)
            }
            key == "last_rom" -> if (value == null) next.remove("last") else next["last"] = JsonPrimitive(value as String)
            // Writing recent_roms stores an explicit array, so later reads stop deriving the order
            // from the played times.
            key == "favorite_roms" || key == "recent_roms" -> next[if (key == "favorite_roms") "favorites" else "recent"] =
                Json.parseToJsonElement(value as String)
            // Each played_ key builds on next, so several in one batch accumulate and the other
            // ids are kept.
            key.startsWith("played_") -> next["played"] = JsonObject(((next["played"] as? JsonObject)?.toMutableMap()
                ?: mutableMapOf()).also { it[key.removePrefix("played_")] = JsonPrimitive(value as Long) })
            key.startsWith("romname_") -> {
                val names = (next["names"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
                // A null value removes the name, and the "names" field is dropped once no names
                // are left.
                key.removePrefix("romname_").let { id -> value?.let { names[id] = JsonPrimitive(it as String) } ?: names.remove(id) }
                if (names.isEmpty()) next.remove("names") else next["names"] = JsonObject(names)
            }
        } }
        commit(JsonObject(next))
    }

    private fun commit(value: JsonObject) {
        // save runs first, so if it throws, json keeps the previous document.
        save(value.toString())
        json = value
    }
}
