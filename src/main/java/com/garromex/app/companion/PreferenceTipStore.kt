package com.garromex.app.companion

/**
 * The [TipStore] the app keeps in its [PreferenceStore]: each tip's record under `tip_<key>` as
 * "shows,lastShownAt,done", the field time under [FIELD_MILLIS] and the last close under
 * [LAST_CLOSED] (-1 while none was closed). A record that does not read back is left out, so the
 * tip starts over.
 */
class PreferenceTipStore(private val store: PreferenceStore) : TipStore {
    override var records: Map<TipId, TipRecord>
        get() = TipId.entries.mapNotNull { id ->
            store.getString(RECORD + id.key, null)?.let(::decode)?.let { id to it }
        }.toMap()
        // Tips missing from the map are removed, so the store holds exactly the map handed over.
        set(value) = store.write(TipId.entries.associate { id -> RECORD + id.key to value[id]?.let(::encode) })

    override var fieldMillis: Long
        get() = store.getLong(FIELD_MILLIS, 0L)
        set(value) = store.write(mapOf(FIELD_MILLIS to value))

    override var lastClosedAt: Long
        get() = store.getLong(LAST_CLOSED, -1L)
        set(value) = store.write(mapOf(LAST_CLOSED to value))

    private fun encode(r: TipRecord) = "${r.shows},${r.lastShownAt},${r.done}"

    private fun decode(text: String): TipRecord? {
        val parts = text.split(',')
        if (parts.size != 3) return null
        return TipRecord(
            parts[0].toIntOrNull() ?: return null,
            parts[1].toLongOrNull() ?: return null,
            parts[2].toBooleanStrictOrNull() ?: return null,
        )
    }

    companion object {
        const val RECORD = "tip_"
        const val FIELD_MILLIS = "tips_field_millis"
        const val LAST_CLOSED = "tips_last_closed_at"
    }
}
