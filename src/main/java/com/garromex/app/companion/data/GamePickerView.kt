/*
 * Bundles the picker's options with an optional current choice, a BestEffort miss and a declined
 * flag.
 */
package com.garromex.app.companion.data

data class GamePickerView(
    val options: List<GameOption>,
    val current: String? = null,
    val miss: BestEffort.Miss? = null,
    val declined: Boolean = false
)
