/*
 * Keeps each game's sync record in a map in memory. The map is filled once from the JSON file when
 * the object is built, and the whole file is rewritten after every update or change to the
 * confirmed flag. All reads and writes go through synchronized members of one instance, so an
 * update and its save happen together under the same lock.
 */
package com.garromex.app.cloud

import java.io.File
import org.json.JSONObject
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Per-game sync state kept on this device, plus whether emulation has been confirmed.
 * Persisted as JSON, written through a temporary file and then renamed into place.
 */
class SyncState(private val file: File) {
    /**
     * Every field has a default, so a game with no stored entry reads as never synced, with no
     * baseline and no flags.
     */
    data class Game(
        val base: Baseline? = null,
        val syncedAt: Long = 0,
        val conflict: Boolean = false,
        val off: Boolean = false,
        val problem: String? = null,
        val path: String? = null,
        val art: String? = null,
        val rules: String? = null,
        val cover: String? = null,
    )

    private val games = HashMap<String, Game>()

    private var confirmedAt: Boolean = false

    /** Whether emulation has been confirmed on this device; every change is saved right away. */
    var confirmed: Boolean
        @Synchronized get() = confirmedAt
        @Synchronized set(value) {
            confirmedAt = value
            save()
        }

    init { load() }

    @Synchronized
    operator fun get(gameKey: String): Game = games[gameKey] ?: Game()

    @Synchronized
    fun update(gameKey: String, change: Game.(Game) -> Game) {
        // The lambda gets the current state as both receiver and argument, so `update(k) {
        // copy(conflict = true) }` changes one field; an unknown key starts from `Game()`.
        games[gameKey] = get(gameKey).let { it.change(it) }
        save()
    }

    /** A snapshot copy of every stored game's state. */
    @Synchronized
    fun all(): Map<String, Game> = HashMap(games)

    @Synchronized
    private fun load() {
        // If the file is missing or unreadable, the state stays empty and confirmed stays false.
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        confirmedAt = root.optBoolean("confirmed")
        val obj = root.optJSONObject("games") ?: return
        obj.keys().forEach { key ->
            val o = obj.getJSONObject(key)
            val base = if (o.has("rev")) Baseline(o.getInt("rev"), o.getString("sha1")) else null
            games[key] = Game(
                base, o.optLong("at"), o.optBoolean("conflict"), o.optBoolean("off"),
                o.optString("problem").takeIf { it.isNotEmpty() },
                o.optString("path").takeIf { it.isNotEmpty() },
                o.optString("art").takeIf { it.isNotEmpty() },
                o.optString("rules").takeIf { it.isNotEmpty() },
                o.optString("cover").takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * Only update and the confirmed setter call this, and both already hold the instance lock.
     */
    private fun save() {
        val obj = JSONObject()
        games.forEach { (key, g) ->
            val o = JSONObject()
            g.base?.let { o.put("rev", it.rev).put("sha1", it.sha1) }
            o.put("at", g.syncedAt)
            // False flags are left out, because optBoolean reads a missing key back as false.
            if (g.conflict) o.put("conflict", true)
            if (g.off) o.put("off", true)
            g.problem?.let { o.put("problem", it) }
            g.path?.let { o.put("path", it) }
            g.art?.let { o.put("art", it) }
            g.rules?.let { o.put("rules", it) }
            g.cover?.let { o.put("cover", it) }
            obj.put(key, o)
        }

        file.parentFile?.mkdirs()
        val tmp = File("${file.path}.tmp")
        tmp.writeText(JSONObject().put("games", obj).put("confirmed", confirmedAt).toString())
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
