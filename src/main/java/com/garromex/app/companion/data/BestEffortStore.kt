package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * What best effort settled for each ROM, kept by the ROM's SHA-1 under the app's files folder
 * ([RomArt.filesDir]): the game it is read as, how well, and whether the player declined.
 */
object BestEffortStore {
    /** Who chose the stored game. */
    enum class Source { AUTO, PICKED }

    /** One ROM's stored match. */
    class Stored(
        val id: String,
        val full: Boolean,
        val off: Set<BestEffort.Part>,
        val moved: Int,
        val source: Source?,
        val verified: Boolean,
    )

    private val fs = FileSystem.SYSTEM

    private fun dir(): Path = RomArt.filesDir / "best-effort"

    private fun file(sha1: String, ext: String): Path = dir() / "${sha1.lowercase()}.$ext"

    /** The stored match of the ROM with this digest, or null. */
    @Synchronized
    fun load(sha1: String?): Stored? {
        val f = file(sha1 ?: return null, "match")
        val v = runCatching { fs.read(f) { readUtf8() } }.getOrNull()
            ?.lines()?.mapNotNull { l -> l.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            ?.toMap() ?: return null
        return Stored(
            id = v["id"] ?: return null,
            full = v["full"] == "true",
            off = v["off"].orEmpty().split(',').mapNotNull { n -> BestEffort.Part.entries.firstOrNull { it.name == n } }.toSet(),
            moved = v["moved"]?.toIntOrNull() ?: 0,
            source = Source.entries.firstOrNull { it.name == v["source"] },
            verified = v["verified"] == "true",
        )
    }

    /** The match a stored entry stands for, or null when its game is no longer a candidate. */
    fun matchOf(stored: Stored): BestEffort.Match? =
        BestEffort.candidate(stored.id)?.let { BestEffort.Match(it, stored.full, stored.off, stored.moved) }

    /** Stores [m] for the ROM with this digest; a stored decline is dropped. */
    @Synchronized
    fun save(sha1: String, m: BestEffort.Match, source: Source?, verified: Boolean) {
        runCatching {
            fs.createDirectories(dir())
            fs.write(file(sha1, "match")) {
                writeUtf8(
                    "id=${m.candidate.id}\nfull=${m.full}\noff=${m.off.joinToString(",") { it.name }}\n" +
                        "moved=${m.moved}\nsource=${source?.name.orEmpty()}\nverified=$verified\n"
                )
            }
            fs.delete(file(sha1, "declined"))
        }
    }

    /** Drops the stored match of the ROM with this digest. */
    @Synchronized
    fun forget(sha1: String) {
        runCatching { fs.delete(file(sha1, "match")) }
    }

    /** Records that the player said the ROM is none of the offered games. */
    @Synchronized
    fun decline(sha1: String) {
        runCatching {
            fs.createDirectories(dir())
            fs.write(file(sha1, "declined")) {}
            fs.delete(file(sha1, "match"))
        }
    }

    /** Whether the player declined every game for the ROM with this digest. */
    fun declined(sha1: String?): Boolean = sha1 != null && fs.exists(file(sha1, "declined"))
}
