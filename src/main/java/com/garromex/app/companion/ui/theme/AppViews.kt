package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The live view state: [setting] is the stored view; [override] is a
 *  temporary one that wins while set. */
object AppViews {
    var setting by mutableStateOf(AppView.DEFAULT)
    /**
     * Not snapshot state; setting it alone does not trigger recomposition.
     */
    var override: AppView? = null
    val current: AppView get() = override ?: setting
    val modern: Boolean get() = current == AppView.MODERN

    fun load() {
        setting = AppView.entries.getOrNull(
            ThemeStore.current?.appView ?: AppView.DEFAULT.ordinal)
            ?: AppView.DEFAULT
    }

    /** Saves the view. Switching to MODERN remembers the retro font and wears
     *  the modern one; switching back restores the remembered font. */
    fun set(view: AppView) {
        val cell = ThemeStore.current
        // Skipped when already MODERN, so a repeat switch never overwrites the remembered font
        // with MODERN.
        if (view == AppView.MODERN && AppFonts.setting != AppFont.MODERN) {
            cell?.appFontRetro = AppFonts.setting.ordinal // remember the retro font
            AppFonts.set(AppFont.MODERN)
        } else if (view == AppView.RETRO && AppFonts.setting == AppFont.MODERN) {
            // A missing, out-of-range or MODERN remembered font restores DEFAULT.
            val pick = AppFont.entries.getOrNull(cell?.appFontRetro ?: AppFont.DEFAULT.ordinal)
            AppFonts.set(if (pick == null || pick == AppFont.MODERN) AppFont.DEFAULT else pick)
        }
        // The font is changed before the view is saved and applied.
        cell?.appView = view.ordinal
        setting = view
    }
}
