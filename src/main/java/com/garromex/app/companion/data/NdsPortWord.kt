package com.garromex.app.companion.data

/**
 * One word of a native-default base: a config key name and whether it is required.
 */
data class NdsPortWord(val name: String, val required: Boolean)
