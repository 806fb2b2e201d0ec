package com.garromex.app.companion.coop

import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.moveTo
import com.garromex.app.companion.data.readBytes
import com.garromex.app.companion.data.Gen3Text
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * The pairings of the saves, kept as one small JSON file.
 *
 * It never shrinks behind the player's back: a broken file is set aside, never
 * deleted, and an access error takes editing off the table entirely until the
 * next read — an empty list from a failed read must never be what gets written
 * back, or it buries a pairing that was perfectly fine.
 */
class CoopPairs(
    private val file: Path,
    private val read: (Path) -> String = { it.readBytes().decodeToString() },
    /**
     * Moves the unreadable file aside, under that other name. Returning false
     * or throwing both count as a failed move.
     */
    private val moveAside: (Path, Path) -> Boolean = { from, to ->
        from.moveTo(to)
        true
    },
) {
    // Every public method holds this lock across its whole read and write, so `blocked` and the
    // file only ever change under one call at a time.
    private val lock = Any()

    /**
     * Set when the file could not be read, or when a broken file could not be
     * set aside. Writing an empty list over it would bury a list that may be
     * perfectly readable a moment later. So while it is in doubt, editing is
     * off the table. Looking stays fine.
     */
    private var blocked = false

    fun all(): List<CoopPair> = synchronized(lock) { load() }

    fun forSave(save: CoopSaveId): CoopPair? = synchronized(lock) {
        load().firstOrNull { it.ownSave == save }
    }

    /** False if this save is already paired — one pairing a save. */
    fun add(pair: CoopPair): Boolean = synchronized(lock) {
        val all = loadForWrite()
        if (all.any { it.ownSave == pair.ownSave }) {
            false
        } else {
            store(all + pair)
            true
        }
    }

    /** Sets the last ticket of this save's pairing. */
    fun updateTicket(save: CoopSaveId, ticket: String) = synchronized(lock) {
        val all = loadForWrite()
        // An unpaired save writes nothing, so the file is left untouched.
        if (all.any { it.ownSave == save }) {
            store(all.map { if (it.ownSave == save) it.copy(lastTicket = ticket) else it })
        }
    }

    fun remove(save: CoopSaveId) = synchronized(lock) {
        val all = loadForWrite()
        if (all.any { it.ownSave == save }) store(all.filterNot { it.ownSave == save })
    }

    /** The peer ids of every paired partner. */
    fun allowedPeers(): Set<CoopPeerId> =
        synchronized(lock) { load().map { it.partner.peer }.toSet() }

    private fun sibling(name: String): Path =
        file.parent?.resolve(name) ?: name.toPath()

    /** Reading to write is how the file dies, so a read that did not happen must stop the write. */
    private fun loadForWrite(): List<CoopPair> {
        val all = load()
        // Loads before checking, so the block comes from this very read and not from an older one.
        if (blocked) throw IOException("the pairings file can't be read, so it won't be overwritten")
        return all
    }

    private fun load(): List<CoopPair> {
        // Reset on every read, so `blocked` reflects only the latest read. A later good read lifts
        // the block by itself.
        blocked = false
        // No file at all is a true empty list, so it does not block writing.
        if (!file.isFile) return emptyList()
        val text = try {
            read(file)
        } catch (e: IOException) {
            // Nothing is set aside: the file could not be read at all.
            blocked = true
            return emptyList()
        }
        val pairs = try {
            // Any malformed entry throws an IllegalArgumentException, and that sets the whole file
            // aside. This covers a wrong JSON type, a bad hex digit (NumberFormatException) and a
            // bad peer id, and kotlinx's SerializationException is a subclass too.
            Json.parseToJsonElement(text).jsonArray.map { decode(it.jsonObject) }
                // A last ticket that is not a valid ticket is cleared; the pairing itself is kept.
                .map { if (it.lastTicket == null || CoopInvite.isTicket(it.lastTicket)) it else it.copy(lastTicket = null) }
        } catch (_: IllegalArgumentException) {
            return keepAside()
        } catch (_: IllegalStateException) {
            return keepAside()
        }
        return pairs
    }

    private fun keepAside(): List<CoopPair> {
        // Picks the first ".bad" name not already taken, so an earlier broken
        // file is never overwritten.
        var aside = sibling(file.name + ".bad")
        var n = 1
        while (FileSystem.SYSTEM.exists(aside)) {
            aside = sibling(file.name + ".bad." + n)
            n++
        }
        // A throwing move becomes false here, so both ways of failing end in `blocked`.
        val movedAside = runCatching { moveAside(file, aside) }.getOrDefault(false)
        // After a good move the file is gone, so the next read finds no file and writing may go
        // on.
        if (!movedAside) blocked = true
        return emptyList()
    }

    private fun store(all: List<CoopPair>) {
        file.parent?.let { it.mkdirs() }
        // The tmp file sits in the same directory, so the swap is a rename within one file system.
        val tmp = sibling(file.name + ".tmp")
        val bytes = JsonArray(all.map { encode(it) }).toString().encodeToByteArray()
        // Force it onto the disk before the name is swapped. Without it the
        // rename can survive a crash while the bytes behind it do not — and
        // that looks exactly like a list that has emptied itself, which the
        // reader above would then set aside as "broken".
        writeDurably(tmp, bytes)
        replaceFile(tmp, file)
    }

    private fun encode(p: CoopPair): JsonObject = buildJsonObject {
        put("ownSave", p.ownSave.key)
        put("ownLabel", p.ownLabel)
        put("peer", p.partner.peer.hex)
        put("partnerName", p.partner.save.name.toHex())
        put("partnerTrainerId", p.partner.trainerId)
        put("partnerFemale", p.partner.female)
        put("partnerSave", p.partner.save.key)
        put("lastTicket", p.lastTicket)
        put("pairedAt", p.pairedAt)
    }

    private fun decode(o: JsonObject): CoopPair {
        // Parsed first because the partner's name is decoded from this save's name bytes.
        val partnerSave = parseKey(o.string("partnerSave"))
        return CoopPair(
            ownSave = parseKey(o.string("ownSave")),
            ownLabel = o.string("ownLabel"),
            partner = CoopPartner(
                peer = CoopPeerId(o.string("peer")),
                name = Gen3Text.decode(partnerSave.name, 0, 7),
                trainerId = o.value("partnerTrainerId").int,
                female = o.value("partnerFemale").boolean,
                save = partnerSave,
            ),
            lastTicket = o["lastTicket"]?.takeIf { it !is JsonNull }?.let { o.string("lastTicket") },
            pairedAt = o.value("pairedAt").long,
        )
    }

    private fun JsonObject.value(key: String): JsonPrimitive =
        this[key]?.jsonPrimitive ?: throw IllegalArgumentException("no $key")

    private fun JsonObject.string(key: String): String =
        value(key).also { if (!it.isString) throw IllegalArgumentException("$key: not a string") }.content

    private fun parseKey(key: String): CoopSaveId {
        // Layout: four hex digits, four hex digits, '-', then sixteen hex digits, 25 characters in
        // all.
        if (key.length != 25 || key[8] != '-') throw IllegalArgumentException("bad save key")
        // Byte i comes from characters 9+2i and 10+2i, so byte 0 is at 9–10 and byte 7 at 23–24.
        val id = ByteArray(8) { i -> key.substring(9 + 2 * i, 11 + 2 * i).toInt(16).toByte() }
        return CoopSaveId(key.substring(0, 4).toInt(16), key.substring(4, 8).toInt(16), id)
    }

}
