package com.garromex.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-open the launcher menu (landing on the item you came from) when a
 * game returns with a "menu return" pending.
 */
private class MenuReturnCollector(private val activity: LibraryActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val mr = activity.menuReturn ?: return
        // True only arms; reopening happens on a later false.
        if (value) { activity.menuReturnArmed = true; return }
        if (!activity.menuReturnArmed) return
        activity.menuReturn = null
        activity.menuReturnArmed = false
        // Pending state is already cleared, so a missing ROM drops the return.
        activity.launcher.games.firstOrNull { it.absolutePath == mr.rom.absolutePath } ?: return
        if (activity.launcher.current?.absolutePath != mr.rom.absolutePath) activity.launcher.select(mr.rom)
        activity.openLauncherMenu()
        // Clamp, since the menu may have fewer items now.
        activity.launcher.menu?.let { it.cursor = mr.cursor.coerceIn(0, it.items.lastIndex) }
    }
}
