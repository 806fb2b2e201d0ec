package com.garromex.app

import android.content.Context
import android.content.SharedPreferences
import com.garromex.app.companion.PreferenceStore

/** A [PreferenceStore] over the app's shared preferences file "garromex". */
internal class AndroidPreferenceStore(context: Context) : PreferenceStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("garromex", Context.MODE_PRIVATE)

    override fun contains(key: String): Boolean = prefs.contains(key)

    // A value stored under another type reads as the default instead of throwing.
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        runCatching { prefs.getBoolean(key, defaultValue) }.getOrDefault(defaultValue)

    override fun getInt(key: String, defaultValue: Int): Int =
        runCatching { prefs.getInt(key, defaultValue) }.getOrDefault(defaultValue)

    override fun getLong(key: String, defaultValue: Long): Long =
        runCatching { prefs.getLong(key, defaultValue) }.getOrDefault(defaultValue)

    override fun getFloat(key: String, defaultValue: Float): Float =
        runCatching { prefs.getFloat(key, defaultValue) }.getOrDefault(defaultValue)

    override fun getString(key: String, defaultValue: String?): String? =
        runCatching { prefs.getString(key, defaultValue) }.getOrDefault(defaultValue)

    override fun keys(): Set<String> = prefs.all.keys

    override fun write(values: Map<String, Any?>) {
        val edit = prefs.edit()
        for ((key, value) in values) {
            when (value) {
                null -> edit.remove(key)
                is Boolean -> edit.putBoolean(key, value)
                is Int -> edit.putInt(key, value)
                is Long -> edit.putLong(key, value)
                is Float -> edit.putFloat(key, value)
                is String -> edit.putString(key, value)
                else -> edit.putString(key, value.toString())
            }
        }
        edit.apply()
    }
}
