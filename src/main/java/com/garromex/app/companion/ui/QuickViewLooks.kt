package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.LibraryView

/**
 * Colors for quick view pills. Built-in views get the fixed looks below, the randomized view uses
 * [randomLook], and platform and category pills reuse [CategoryLooks].
 */
object QuickViewLooks {
    private val ALL = CategoryLook(
        back = Color(0xFF4A5670),
        stripe = Color(0xFF404B63),
        text = Color(0xFFFFFFFF),
        shadow = Color(0xFF1C2233),
    )
    private val FAVORITES = CategoryLook(
        back = Color(0xFFE0A010),
        stripe = Color(0xFFCC9008),
        text = Color(0xFFFFFFFF),
        shadow = Color(0xFF6E4A00),
    )
    private val RECENT = CategoryLook(
        back = Color(0xFF2F7FD8),
        stripe = Color(0xFF2670C4),
        text = Color(0xFFFFFFFF),
        shadow = Color(0xFF0C315E),
    )

    /**
     * Only the four built-in views have fixed looks. Any other view must carry a platform or a
     * category: the platform wins when both are set, and a view with neither throws at the !!.
     */
    fun of(view: LibraryView): CategoryLook = when (view) {
        LibraryView.ALL -> ALL
        LibraryView.FAVORITES -> FAVORITES
        LibraryView.RECENT -> RECENT
        LibraryView.RANDOMIZED -> RandomLook
        else -> CategoryLooks.of(view.platform ?: view.category!!)
    }
}
