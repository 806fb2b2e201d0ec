package com.garromex.app.companion.data

/**
 * The party menu's state: [submenu] when the cursor is in a mon's submenu
 * rather than the party list, [cursor] its row there, and [forced] when the
 * menu is the battle switch prompt.
 */
data class GbPartyMenu(val submenu: Boolean, val cursor: Int, val forced: Boolean = false) {
    /** The cursor as one value: submenu rows are offset by [GB_SUBMENU_CURSOR]. */
    val pollCursor: Int get() = if (submenu) GB_SUBMENU_CURSOR + cursor else cursor
}
