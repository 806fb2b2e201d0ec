package com.garromex.app

/** Applies the measured row count to the menu. */
internal suspend fun setLauncherMenuRows(menu: LauncherMenu, rows: Int) {
    // Forwards rows as given; no bounds check happens here.
    menu.rows = rows
}
