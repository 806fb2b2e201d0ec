package com.garromex.app

import com.garromex.app.companion.PreferenceStore

/**
 * The Boolean counterpart of StoreIntReader, reading through store.getBoolean.
 */
internal class StoreBooleanReader(
    private val store: PreferenceStore,
) : (String, Boolean) -> Boolean {
    override fun invoke(
        key: String,
        default: Boolean,
    ): Boolean = store.getBoolean(key, default)
}
