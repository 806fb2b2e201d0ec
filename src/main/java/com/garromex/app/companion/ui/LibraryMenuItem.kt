package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A single row in the "more" menu. */
class LibraryMenuItem(
    val label: String,
    val icon: ImageVector,
    /** Marks a dangerous action. */
    val danger: Boolean = false,
    /** Whether the item opens something rather than acting directly. */
    val opens: Boolean = false,
    /** Optional pixel glyph rows. */
    val pixel: List<String>? = null,
    /** Optional badge text. */
    val badge: String? = null,
    val onClick: () -> Unit,
)
