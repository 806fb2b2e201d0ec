package com.garromex.app.companion

/**
 * The write half of [PreferenceStore]: an editor that collects pending changes and publishes them
 * in one write on [apply].
 */
class PreferenceEdit(private val store: PreferenceStore) {
    /**
     * One entry per key, so the last put or remove of a key wins.
     */
    private val values = mutableMapOf<String, Any?>()

    /**
     * The scope function apply returns this editor, so calls chain.
     */
    fun putBoolean(key: String, value: Boolean) = apply { values[key] = value }
    fun putInt(key: String, value: Int) = apply { values[key] = value }
    fun putLong(key: String, value: Long) = apply { values[key] = value }
    fun putFloat(key: String, value: Float) = apply { values[key] = value }
    fun putString(key: String, value: String?) = apply { values[key] = value }
    /**
     * Stored as null, which write treats as removal of the key.
     */
    fun remove(key: String) = apply { values[key] = null }

    /** Publishes the pending changes to the store. */
    fun apply() = store.write(values.toMap())
}
