package com.garromex.app.companion.data

/**
 * The action offered for a blocked game: a label and the URL it opens.
 */
data class BlockedAction(
    /** Button label, e.g. "OPEN DISCORD". */
    val label: String,
    val url: String,
)
