package com.garromex.app

import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.isDirectory
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.lastModified
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.readLines
import com.garromex.app.companion.data.writeTextAtomically

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okio.FileSystem
import okio.Path
import okio.buffer

/** Size budget for the music cache: at most a quarter of cached plus free
 * bytes, capped at [MAX_BYTES].
 *
 * Used space is cached per storage root and rescanned when the root changes
 * or after 60 seconds. */
object FfMusicBudget {
    const val MAX_BYTES: Long = 3L shl 29      // 1.5 GiB cap
    const val BACKGROUND_HEADROOM: Long = 32L shl 20
    /**
     * One thread runs the appends, so log records land in call order; SupervisorJob keeps one
     * failed append from cancelling later ones.
     */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val lock = Any()
    // The last played song is spared by the trim even if its append has not
    // been processed by the serial writer yet.
    @Volatile private var lastPlayed: String? = null

    /**
     * For example, 400 MiB cached plus 1.6 GiB free gives 2 GiB / 4 = 512 MiB, well under the cap.
     */
    fun budget(clipBytes: Long, freeBytes: Long): Long =
        minOf(MAX_BYTES, (clipBytes + freeBytes) / 4)

    /** Remember when a song was last heard, so trimming can evict the least
     * recently played songs. The record is appended on the serial writer;
     * the in-memory last played key protects the song until then. */
    fun notePlayed(
        root: Path,
        rom: String,
        key: String,
        now: Long = Clock.System.now().toEpochMilliseconds(),
    ) {
        // This is set before the append is queued, so a trim that runs first still spares this
        // song.
        lastPlayed = "$rom/$key"
        writer.launch { append(root, rom, key, now) }
    }

    fun append(root: Path, rom: String, key: String, now: Long) {
        // This is the same lock as trim, so an append cannot land between compaction's read and
        // its rewrite and be lost.
        synchronized(lock) {
            // A failed write is dropped; the song just keeps its older play time.
            runCatching {
                FileSystem.SYSTEM.appendingSink(root / PLAYED).buffer().use {
                    it.writeUtf8("$rom $key $now\n")
                }
            }
        }
    }

    class Song(
        val rom: String,
        val key: String,
        val files: List<Path>,   // every component file (.flac, or .wav + .intro.wav)
        val bytes: Long,
        val written: Long,       // newest component mtime
        val played: Long?,       // last-heard time; null if never recorded
    )

    /** Every cached song under root, with its component files grouped by
     * [songKey]. */
    fun songs(root: Path): List<Song> {
        synchronized(lock) {
            val played = readPlayed(root)
            return root.listFiles().filter { it.isDirectory }.flatMap { dir ->
                val plain = dir.listFiles().filter {
                    // Dot files and .tmp partial writes are never counted or evicted.
                    it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".tmp")
                }
                // Group BY key, not by "everything but the last extension": intro songs
                // cache as `<key>.intro.wav` + `<key>.wav`, and the suffix-split keys
                // would keep them apart.
                plain.groupBy { songKey(it.name) }.filterKeys { it != null }.map { (k, files) ->
                    Song(dir.name, k!!, files, files.sumOf { it.length },
                        files.maxOf { it.lastModified }, played["${dir.name}/$k"])
                }
            }
        }
    }

    fun hasRoom(
        root: Path,
        freeBytes: Long,
        now: Long = Clock.System.now().toEpochMilliseconds(),
    ): Boolean {
        val used = used(root, now)
        // The headroom must fit on top of current use. With the cap reached, 1.49 GiB used fails,
        // because 1.49 GiB + 32 MiB exceeds 1.5 GiB.
        return BACKGROUND_HEADROOM + used <= budget(used, freeBytes)
    }

    private const val USED_FRESH_MILLIS = 60_000L

    /**
     * These fields are guarded by lock.
     */
    private var usedRoot: Path? = null
    private var usedBytes = 0L
    private var usedAt = 0L

    private fun used(root: Path, now: Long): Long {
        synchronized(lock) {
            // The first call always scans because usedRoot starts null.
            if (root != usedRoot || now - usedAt > USED_FRESH_MILLIS) {
                remember(root, songs(root).sumOf { it.bytes }, now)
            }
            return usedBytes
        }
    }

    private fun remember(root: Path, bytes: Long, now: Long) {
        usedRoot = root
        usedBytes = bytes
        usedAt = now
    }

    /** LRU eviction down to the budget, in whole songs and never [keep] or the
     * last played song (both as "rom/key"), unplayed songs first, then compacts
     * the log so it cannot grow without bound.
     * Returns the bytes evicted. */
    fun trim(root: Path, keep: Set<String> = emptySet(), freeBytes: Long): Long {
        synchronized(lock) {
            val all = songs(root)
            var used = all.sumOf { it.bytes }
            val limit = budget(used, freeBytes)
            var evicted = 0L
            val abandoned = HashSet<Song>()
            if (used > limit) {
                val spare = keep + listOfNotNull(lastPlayed)
                val lru = all.filter { "${it.rom}/${it.key}" !in spare }
                    .sortedWith(compareBy({ it.played != null }, { it.played ?: it.written }))
                for (song in lru) {
                    if (used <= limit) break
                    var freed = 0L
                    for (file in song.files) {
                        val length = file.length
                        // A file that fails to delete frees nothing, so the loop moves on to the
                        // next song.
                        freed += if (file.delete()) length else 0L
                    }
                    // Only fully removed songs drop out of the log; a partly deleted song keeps
                    // its play record.
                    if (song.files.none { it.isFile }) abandoned.add(song)
                    evicted += freed
                    used -= freed
                }
            }
            // Stores the post-trim total, so hasRoom skips a rescan.
            remember(root, used, Clock.System.now().toEpochMilliseconds())
            val games = all - abandoned
            compactPlayed(root, games)
            return evicted
        }
    }

    /** Last-heard time per "rom/key": the newest record in the log for each
     * song, in milliseconds since the epoch. */
    private fun readPlayed(root: Path): Map<String, Long> {
        val file = root / PLAYED
        if (!file.isFile) return emptyMap()
        val map = HashMap<String, Long>()
        runCatching {
            for (line in file.readLines()) {
                val p = line.split(' ')
                // Lines with fewer than three fields or a non-numeric time are skipped.
                val at = p.getOrNull(2)?.toLongOrNull() ?: continue
                val song = "${p[0]}/${p[1]}"
                // Repeated plays append duplicates; the newest time wins.
                map[song] = maxOf(at, map[song] ?: 0L)
            }
        }
        return map
    }

    private fun compactPlayed(root: Path, songs: List<Song>) {
        val file = root / PLAYED
        if (!file.isFile) return
        val lines = runCatching { file.readLines() }.getOrNull() ?: return
        val songKeys = songs.mapTo(HashSet()) { "${it.rom}/${it.key}" }
        // The log is rewritten only when it grows past two lines per song plus 200, e.g. over 400
        // lines for 100 songs.
        if (lines.size <= songKeys.size * 2 + 200) return
        val map = readPlayed(root).filterKeys { it in songKeys }
        runCatching {
            file.writeTextAtomically(
                map.entries
                    .sortedBy { it.value }
                    .joinToString(separator = "") { (song, at) -> "${song.replace('/', ' ')} $at\n" },
            )
        }
    }

    /** The song key of a cached component file name, or null if it is not a
     * .flac or .wav file. An ".intro" part is dropped so both halves share a key. */
    fun songKey(name: String): String? =
        name.removeSuffix(".flac").removeSuffix(".wav").takeIf { it != name }?.removeSuffix(".intro")

    private const val PLAYED = ".played"
}
