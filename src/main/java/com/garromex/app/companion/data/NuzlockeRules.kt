package com.garromex.app.companion.data

/**
 * The run-rule toggles.
 */
data class NuzlockeRules(
    val dupes: Boolean = false,
    val warnings: Boolean = true,
)
