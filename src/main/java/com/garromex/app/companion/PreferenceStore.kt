package com.garromex.app.companion

/**
 * A typed key-value preference store: the typed getters, plus a way to publish edits.
 * Each getter's fallback is what an absent value comes back as.
 */
interface PreferenceStore {
    /**
     * Tells an absent key apart from a stored value equal to a getter's default.
     */
    fun contains(key: String): Boolean
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String, defaultValue: Int): Int
    fun getLong(key: String, defaultValue: Long): Long
    fun getFloat(key: String, defaultValue: Float): Float
    /**
     * A null default lets an absent string come back as null.
     */
    fun getString(key: String, defaultValue: String?): String?

    /** Every key with a stored value. */
    fun keys(): Set<String> = emptySet()

    /** Publishes a collected edit. A null value removes the key. */
    fun write(values: Map<String, Any?>)
}
