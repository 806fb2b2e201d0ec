/*
 * Decides when a tip may appear, counting only time spent on the field. tick advances the field
 * and session clocks and saves now and then. Once play has been calm for CALM_MS with nothing
 * showing, tick asks next for a tip and shows it. Tips reported through moment are preferred over
 * generic ones. used, answered and timedOut end the showing tip, and close stamps lastClosedAt for
 * the gap check.
 */
package com.garromex.app.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TipScheduler(
    private val store: TipStore,
    private val available: (TipId) -> Boolean,
) {
    companion object {
        const val MINUTE = 60_000L
        // Calm needed over a contiguous stretch before a tip may be shown
        const val CALM_MS = 3_000L
        const val EARLY_SETTLE = 5_000L
        const val FIRST_TIP_AFTER = 1_800_000L
        const val GAP = 300_000L
        const val MAX_SHOWS = 2
        const val MOMENT_TTL = 600_000L
        const val SESSION_SETTLE = 60_000L
        const val AGAIN_AFTER = 3_600_000L
        const val SHOW_MS = 15_000L
        private const val SAVE_EVERY = 15 * 1000L
    }

    private var sessionMillis = 0L

    private var records = store.records
    private var fieldMillis = store.fieldMillis
    private var savedAt = fieldMillis
    private var calmMillis = 0L
    // field time at which each pending moment was reported
    private val moments = LinkedHashMap<TipId, Long>()
    var current by mutableStateOf<TipId?>(null)
        private set

    var enabled: Boolean = true
        set(value) {
            field = value
            // Turning tips off closes any showing tip, which also stamps lastClosedAt.
            if (!value) current?.let { close(it) }
        }

    fun tick(dtMillis: Long, onField: Boolean, calm: Boolean) {
        // Time off the field, or a step that is not positive, resets the calm streak without
        // advancing any clock.
        if (!onField || dtMillis <= 0) {
            calmMillis = 0L
            return
        }
        fieldMillis += dtMillis
        sessionMillis += dtMillis
        calmMillis = if (calm) calmMillis + dtMillis else 0L
        // Saves after every SAVE_EVERY of field time, so at most about 15 s of play is lost.
        if (fieldMillis - savedAt >= SAVE_EVERY) save()
        if (current == null && enabled && calmMillis >= CALM_MS) {
            next()?.let { show(it) }
        }
    }

    fun moment(tip: TipId) {
        // Done tips are ignored, and a repeated report restamps the tip with the current field
        // time.
        if (!done(tip)) moments[tip] = fieldMillis
    }

    fun used(tip: TipId) {
        if (records[tip]?.done == true) return
        update(tip) { it.copy(done = true) }
        if (current == tip) close(tip)
    }

    fun answered(tip: TipId) {
        update(tip) { it.copy(done = true) }
        close(tip)
    }

    fun timedOut(tip: TipId) {
        close(tip)
    }

    fun next(): TipId? {
        // Drops moments older than MOMENT_TTL, and moments already done, before choosing.
        moments.entries.removeAll { fieldMillis - it.value > MOMENT_TTL || done(it.key) }
        fun selectable(tip: TipId) = !done(tip) && canShowAgain(tip) && available(tip)
        // Early moments skip the first-tip delay, the session settle and the gap, and need only
        // EARLY_SETTLE of session time.
        if (sessionMillis >= EARLY_SETTLE) {
            moments.entries
                .filter { it.key.early }
                .sortedBy { it.value }
                .firstOrNull { selectable(it.key) }
                ?.let { return it.key }
        }
        if (fieldMillis < FIRST_TIP_AFTER || sessionMillis < SESSION_SETTLE) return null
        // keep a minimum gap of field time after the last closed tip
        val lastClosed = store.lastClosedAt
        // A negative lastClosedAt skips the gap check.
        if (lastClosed >= 0 && fieldMillis - lastClosed < GAP) return null
        return moments.entries
            .sortedBy { it.value }
            .firstOrNull { selectable(it.key) }?.key
            ?: TipId.entries.firstOrNull { it.generic && selectable(it) }
    }

    val playedMillis get() = fieldMillis

    fun save() {
        store.fieldMillis = fieldMillis
        savedAt = fieldMillis
    }

    private fun show(tip: TipId) {
        moments.remove(tip)
        update(tip) { it.copy(shows = it.shows + 1, lastShownAt = fieldMillis) }
        current = tip
    }

    private fun close(tip: TipId) {
        // Ignores any tip that is not the one showing, so closing another tip changes nothing.
        if (current != tip) return
        current = null
        calmMillis = 0L
        store.lastClosedAt = fieldMillis
        save()
    }

    private fun done(tip: TipId) = records[tip]?.done == true

    private fun canShowAgain(tip: TipId): Boolean {
        val record = records[tip] ?: return true
        if (record.shows >= MAX_SHOWS) return false
        // For example, a tip last shown at 2,000,000 ms may show again from 5,600,000 ms, until it
        // has been shown MAX_SHOWS times.
        return record.lastShownAt < 0 || fieldMillis - record.lastShownAt >= AGAIN_AFTER
    }

    private fun update(tip: TipId, change: (TipRecord) -> TipRecord) {
        // Builds a new map instead of changing the old one, then writes the whole map to the
        // store.
        records = records + (tip to change(records[tip] ?: TipRecord()))
        store.records = records
    }
}
