package com.garromex.app.companion

import kotlin.time.Clock

/**
 * When each ROM first reached this library.
 *
 * The first call to [record] that finds a ROM stamps it, and that stamp is the
 * whole record.
 */
class LibraryAddedDates(
    private val read: () -> Map<String, Entry>?,
    private val write: (Map<String, Entry>) -> Unit,
    private val firstAsInitial: Boolean = true,
) {
    /** When the id was recorded, and whether it was recorded as part of the initial library. */
    data class Entry(val millis: Long, val initial: Boolean)

    /** id → Entry. */
    private var cache: Map<String, Entry>? = null
    /**
     * Whether a stored record existed at the last read, as opposed to no record at all. It becomes
     * true after the first write.
     */
    private var present = false
    private val lock = Any()

    fun all(): Map<String, Entry> = synchronized(lock) {
        // Storage is read once and the result is cached. Only that read sets present; later writes
        // update the cache directly.
        cache ?: (read().also { present = it != null }.orEmpty()).also { cache = it }
    }

    /**
     * Stamps the ids we have not seen. While no record exists yet, every stamp
     * is marked initial (when [firstAsInitial] is set), so an already populated
     * library is not reported as new.
     *
     * The record is written even when nothing was new but none existed yet, so
     * that later calls know one exists.
     */
    fun record(ids: List<String>, initial: Boolean, now: Long = Clock.System.now().toEpochMilliseconds()) {
        synchronized(lock) {
            val known = all()
            val fresh = ids.filterNot { it in known }
            // This returns early only when nothing is new and a record already exists. A first
            // call with no new ids still writes an empty record, so the next call sees present as
            // true.
            if (fresh.isEmpty() && present) return
            // Existing stamps are never replaced, because fresh holds only unknown ids. With no
            // prior record and firstAsInitial set, every stamp is initial even when initial is
            // false.
            val merged = known + fresh.associateWith { Entry(now, initial || (!present && firstAsInitial)) }
            write(merged)
            cache = merged
            present = true
        }
    }

    /**
     * Drops a removed ROM's stamp, so that a file returning under the same id
     * does not inherit the old stamp.
     */
    fun forget(id: String) {
        synchronized(lock) {
            val known = all()
            if (id in known) {
                // present stays true, so an emptied record still counts as existing.
                val remaining = known - id
                write(remaining)
                cache = remaining
            }
        }
    }

    /** Drops the read cache, so the next access reads the record again. */
    fun reload() = synchronized(lock) { cache = null }

    /** When the ROM first hit this library, or null when we never saw it arrive. */
    fun addedAt(id: String): Long? = all()[id]?.millis

    /**
     * Added less than [NEW_FOR_MILLIS] ago. Initial stamps are excluded, so the
     * library present at the first record is not declared new.
     */
    fun isNew(id: String, now: Long = Clock.System.now().toEpochMilliseconds()): Boolean =
        all()[id]?.let { !it.initial && now - it.millis in 0 until NEW_FOR_MILLIS } ?: false

    companion object {
        /** Twenty-four hours. */
        const val NEW_FOR_MILLIS = 24L * 60 * 60 * 1000
    }
}
