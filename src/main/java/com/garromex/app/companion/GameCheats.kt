/*
 * Keeps an in-memory snapshot of the cheats and loads it from a store that the first refresh
 * opens. After every change, the cheat text goes to the core. Edits build a new list and pass it
 * through save, which persists it, replaces the snapshot and resubmits. Imports accept either a
 * size-capped DS database filtered by dsCode or a text file, then reload and resubmit. Until
 * refresh has opened the store, saves and imports do nothing, and once closed, nothing loads
 * again.
 */
package com.garromex.app.companion

import com.garromex.app.cheats.Cheat
import com.garromex.app.cheats.CheatFiles
import com.garromex.app.cheats.CheatStore
import com.garromex.app.cheats.UsrCheat
import com.garromex.app.companion.i18n.tk

import kotlinx.atomicfu.atomic

import okio.Buffer
import okio.FileSystem
import okio.Source
import okio.Path.Companion.toPath

/** Per-game cheat list backed by a [CheatStore]; submits the enabled cheats to the core. */
internal class GameCheats(
    val supported: Boolean,
    private val openStore: () -> CheatStore,
    private val enabled: () -> Boolean,
    private val submit: (String) -> Unit,
    val ds: Boolean = false
) {
    /**
     * False when opening the store threw, since the store then stays null.
     */
    val editable: Boolean get() = !closed.value && store != null
    val list: List<Cheat> get() = current.value
    val hasEnabledCheats: Boolean get() = supported && !closed.value && enabled() && list.any(Cheat::enabled)
    // Game code used to pick this game's entries out of a DS `.usr` cheat database.
    @Volatile
    var dsCode: String? = null

    @Volatile
    private var store: CheatStore? = null
    private val closed = atomic(false)
    private val current = atomic<List<Cheat>>(emptyList())

    /**
     * Does nothing when unsupported or closed; otherwise it loads first, so the submitted text
     * reflects the stored list.
     */
    fun start() {
        if (!supported || closed.value) return
        refresh()
        apply()
    }

    /** Marks this instance closed; later loads, saves and imports do nothing. */
    fun close() {
        closed.value = true
    }

    fun refresh() {
        if (closed.value) return
        // Opening is attempted only while the store is null, so a failed open is retried on the
        // next refresh and the list stays empty meanwhile.
        if (supported && store == null) {
            store = runCatching { openStore() }.getOrNull()
        }
        current.value = store?.load().orEmpty()
    }

    fun apply() {
        // When cheats are turned off, it submits an empty string instead of the cheat text.
        if (supported && !closed.value) submit(if (enabled()) CheatFiles.coreText(list) else "")
    }

    fun save(cheats: List<Cheat>) {
        if (closed.value) return
        val store = store ?: return
        // Persisting comes before replacing the snapshot, so a throwing save leaves the list and
        // the core unchanged.
        store.save(cheats)
        current.value = cheats.toList()
        apply()
    }

    fun setEnabled(index: Int, on: Boolean) {
        val cheats = list
        // An out-of-range index is ignored; for example, index 3 on a three-entry list saves
        // nothing.
        if (index !in cheats.indices) return
        save(cheats.mapIndexed { i, cheat -> if (i == index) cheat.copy(enabled = on) else cheat })
    }

    fun add(cheat: Cheat) {
        save(list + cheat)
    }

    fun remove(index: Int) {
        if (index !in list.indices) return
        save(list.filterIndexed { i, _ -> i != index })
    }

    /**
     * Any failure returns null. The fallback name drops the extension ("codes.txt" gives "codes"),
     * and a blank result such as from ".cht" uses the localized default.
     */
    fun import(path: String): CheatStore.Import? = runCatching {
        val source = path.toPath()
        FileSystem.SYSTEM.source(source).use { input ->
            val fallback = source.name.substringBeforeLast('.').ifBlank { tk("CHEAT") }
            import(input, fallback, ds)
        }
    }.getOrNull()

    fun import(source: Source, fallbackName: String, ds: Boolean = false): CheatStore.Import? {
        if (closed.value) return null
        val store = store ?: return null
        val bytes = Buffer()
        val dsCode = dsCode
        if (ds && dsCode != null) {
            // A DS `.usr` database is recognised by its header and filtered by the game code.
            source.read(bytes, 16L)
            // If the header doesn't match, those 16 bytes stay buffered and the text path
            // continues from them.
            if (UsrCheat.looksLike(bytes.snapshot().toByteArray())) {
                // Reads 64 KiB chunks until end of input or until more than MAX_DB_BYTES are
                // buffered.
                while (bytes.size <= MAX_DB_BYTES && source.read(bytes, 65536L) != -1L) Unit
                if (closed.value || bytes.size > MAX_DB_BYTES) return null
                return store.importCheats(UsrCheat.cheatsFor(bytes.readByteArray(), dsCode), ds).also {
                    refresh()
                    apply()
                }
            }
        }
        // Text cheat file: read at most one byte past the limit so oversized files are rejected.
        while (bytes.size <= MAX_FILE_BYTES) {
            // With 1,048,570 bytes buffered, this asks for min(8192, 7) = 7 bytes, so the buffer
            // can reach at most 1,048,577.
            if (source.read(bytes, minOf(8192L, MAX_FILE_BYTES + 1 - bytes.size)) == -1L) break
        }
        // Closed is checked again because close may have run while reading, and empty files are
        // rejected.
        if (closed.value || bytes.size == 0L || bytes.size > MAX_FILE_BYTES) return null
        return store.import(bytes.readUtf8().removePrefix("\uFEFF"), fallbackName, ds).also {
            refresh()
            apply()
        }
    }

    companion object {
        /**
         * Text files up to 1 MiB, DS databases up to 96 MiB.
         */
        const val MAX_FILE_BYTES: Int = 1024 * 1024
        const val MAX_DB_BYTES: Long = 96L * 1024 * 1024
    }
}
