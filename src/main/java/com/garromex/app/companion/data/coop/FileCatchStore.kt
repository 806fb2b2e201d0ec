package com.garromex.app.companion.data.coop

import com.garromex.app.companion.data.SerialQueue
import com.garromex.app.companion.data.hex
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.readLines
import com.garromex.app.companion.data.writeTextAtomically
import okio.Path
import java.io.IOException

/**
 * File-backed catch store. One line per fact ("P <key> <battleId> <monHex>" / "G <key> <token>"), rewritten
 * wholesale after each change, keeping the latest [MAX_GIVEN] [given] tokens per key. File reads and writes
 * run on [io] so a caller never blocks on the file.
 */
class FileCatchStore(private val file: Path, private val io: (() -> Unit) -> Unit = defaultIo::post) : CoopCatchStore {
    companion object {
        /** Latest tokens kept per key. */
        private const val MAX_GIVEN = 50

        /** Shared queue used when no [io] is given. */
        val defaultIo by lazy { SerialQueue("garromex-coop-catches") }
    }

    private val lock = Any()

    // In-memory source of truth — the file is only ever a snapshot of it, written from here.
    private val mem = MemoryCatchStore()
    /**
     * Keys are written in first-seen order. Removing pending entries never drops a key, so its
     * given lines stay.
     */
    private val keys = linkedSetOf<String>()
    private var loaded = false

    // Latest-wins write coalescing: at most one flush is queued, and it writes the newest text.
    private var latest = ""
    private var writeQueued = false

    /**
     * Public methods also call load() under the lock, so a call that runs before this queued load
     * still sees the file. The loaded flag stops a second pass.
     */
    init {
        // Load on the io queue, ahead of later queued work.
        io { synchronized(lock) { load() } }
    }

    /** Under lock. Skips malformed lines. */
    private fun load() {
        if (loaded) return
        // Set before reading, so an unreadable file is not retried. The store then starts empty
        // and the next write replaces the file.
        loaded = true
        val lines = try {
            if (file.isFile) file.readLines() else emptyList()
        } catch (_: IOException) {
            emptyList()
        }
        for (line in lines) {
            val f = line.split(' ')
            // A bad number or hex field drops only that line.
            try {
                when {
                    f.size == 4 && f[0] == "P" -> {
                        mem.addPending(f[1], f[2].toInt(), f[3].hex())
                        keys.add(f[1])
                    }

                    f.size == 3 && f[0] == "G" -> {
                        mem.addGiven(f[1], f[2])
                        keys.add(f[1])
                    }
                }
            } catch (_: RuntimeException) {
            }
        }
    }

    /** Under lock. Builds the file text from [mem] and queues a flush if none is pending. */
    private fun write() {
        val sb = StringBuilder()
        for (k in keys) {
            for ((id, mon) in mem.pending(k)) sb.append("P ").append(k).append(' ').append(id).append(' ').append(mon.hex()).append('\n')
            // Only the last MAX_GIVEN tokens in the set's iteration order reach the file. Older
            // ones remain in memory until the next load.
            for (t in mem.given(k).toList().takeLast(MAX_GIVEN)) sb.append("G ").append(k).append(' ').append(t).append('\n')
        }
        latest = sb.toString()
        // A queued flush reads latest when it runs, so several changes before then produce one
        // write of the newest text.
        if (writeQueued) return
        writeQueued = true
        io { flushLatest() }
    }

    /** On io. Writes whatever [write] last produced. */
    private fun flushLatest() {
        val text = synchronized(lock) {
            // Cleared under the lock, so a change made during the write queues another flush
            // instead of being lost.
            writeQueued = false
            latest
        }
        try {
            // Runs outside the lock, so callers never wait on file IO.
            file.writeTextAtomically(text)
        } catch (_: IOException) {
            // Persistence is best-effort.
        }
    }

    // Parses a hex string into bytes.
    private fun String.hex(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // Fields in the file are space-separated, so keys must not contain spaces.
    private fun String.safe() = replace(' ', '_')

    override fun pending(key: String): List<Pair<Int, ByteArray>> = synchronized(lock) {
        load()
        // Keys go through safe() on every call, so "a b" and "a_b" share one entry.
        mem.pending(key.safe())
    }

    override fun addPending(
        key: String,
        battleId: Int,
        mon: ByteArray,
    ) = synchronized(lock) {
        load()
        mem.addPending(key.safe(), battleId, mon)
        keys.add(key.safe())
        write()
    }

    override fun removePending(
        key: String,
        battleId: Int,
    ) = synchronized(lock) {
        load()
        mem.removePending(key.safe(), battleId)
        write()
    }

    override fun given(key: String): Set<String> = synchronized(lock) {
        load()
        mem.given(key.safe())
    }

    override fun addGiven(
        key: String,
        token: String,
    ) = synchronized(lock) {
        load()
        mem.addGiven(key.safe(), token)
        keys.add(key.safe())
        write()
    }
}
