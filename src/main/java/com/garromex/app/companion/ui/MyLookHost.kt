package com.garromex.app.companion.ui

import com.garromex.app.companion.ui.theme.LookSlot

/** Android side of MY LOOK — the pickers are system surfaces, the export a hand-off. */
interface MyLookHost {
    /** Hand a theme out as a file, offered under [suggestedName]. */
    fun exportTheme(themeId: Int, suggestedName: String)

    /** Bring a font file; kept under [themeId] when a theme owns it. */
    fun pickFont(themeId: Int?)

    /** Set one picture, its meaning named: behind the companion, behind the app's pages, or
     *  beside the game. */
    fun pickPicture(slot: LookSlot, themeId: Int?)

    /** Bring a theme anyone authored — one file's worth, fonts and pictures inside. */
    fun pickTheme()
}
