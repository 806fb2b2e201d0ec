package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.LibraryView

/**
 * Colors for quick view pills. Built-in views get the fixed looks below, the randomized view uses
 * [randomLook], and platform and category pills reuse [CategoryLooks].
 */
object QuickViewLooks {
    private val ALL = CategoryLook(
        background = Color(0xFF4A5670),
        backgroundSelected = Color(0xFF404B63),
        content = Color(0xFFFFFFFF),
        contentSelected = Color(0xFF1C2233),
    )
    private val FAVORITES = CategoryLook(
        background = Color(0xFFE0A010),
        backgroundSelected = Color(0xFFCC9008),
        content = Color(0xFFFFFFFF),
        contentSelected = Color(0xFF6E4A00),
    )
    private val RECENT = CategoryLook(
        background = Color(0xFF2F7FD8),
        backgroundSelected = Color(0xFF2670C4),
        content = Color(0xFFFFFFFF),
        contentSelected = Color(0xFF0C315E),
    )

    /**
     * Only the four built-in views have fixed looks. Any other view must carry a platform or a
     * category: the platform wins when both are set, and a view with neither throws at the !!.
     */
    fun of(view: LibraryView): CategoryLook = when (view) {
        LibraryView.ALL -> ALL
        LibraryView.FAVORITES -> FAVORITES
        LibraryView.RECENT -> RECENT
        LibraryView.RANDOMIZED -> randomLook
        else -> CategoryLooks.of(view.platform ?: view.category!!)
    }
}
