package com.garromex.app

import com.garromex.app.companion.PreferenceStore

// Bound PreferenceStore.getInt reader used by the touch-controls style preference
internal class StoreIntReader(
    private val store: PreferenceStore,
) : (String, Int) -> Int {
    /**
     * Passes the key and default unchanged to store.getInt.
     */
    override fun invoke(
        key: String,
        default: Int,
    ): Int = store.getInt(key, default)
}
