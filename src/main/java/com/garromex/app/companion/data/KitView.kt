package com.garromex.app.companion.data

/**
 * The screen's view of one available kit.
 */
data class KitView(
    val id: String,
    val name: String,
    val author: String,
    val official: Boolean,
)
