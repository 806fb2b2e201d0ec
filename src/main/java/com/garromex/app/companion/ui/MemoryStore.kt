/*
 * Keeps preference values in an in-memory map: write stores each non-null value under its key and
 * removes keys given null, and each getter returns the stored value only when it has the requested
 * type, else the default.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.PreferenceStore

internal class MemoryStore : PreferenceStore {
    private val values = mutableMapOf<String, Any>()

    override fun write(values: Map<String, Any?>) {
        for ((key, value) in values) {
            if (value == null) this.values.remove(key) else this.values[key] = value
        }
    }

    override fun getBoolean(key: String, default: Boolean): Boolean =
        values[key] as? Boolean ?: default

    /**
     * A key holding a Long makes getInt return the default.
     */
    override fun getInt(key: String, default: Int): Int = values[key] as? Int ?: default

    override fun getLong(key: String, default: Long): Long = values[key] as? Long ?: default

    override fun getFloat(key: String, default: Float): Float = values[key] as? Float ?: default

    override fun getString(key: String, default: String?): String? =
        values[key] as? String ?: default

    override fun contains(key: String): Boolean = values.containsKey(key)
}
