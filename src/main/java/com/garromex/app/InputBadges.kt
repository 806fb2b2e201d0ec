/*
 * Gives each input settings entry, a hotkey action or a GBA control button, whatever
 * NewFeatures.badge returns for its feature key, or null when it has no key. Entries on one branch
 * share a key, so their badges come and go together.
 */
package com.garromex.app

import com.garromex.app.companion.NewFeatures

/** New-feature badges for input settings entries. */

val Hotkeys.Action.badge: String?
    get() = when (this) {
        Hotkeys.Action.RESTART_GAME, Hotkeys.Action.CLOSE_APP -> NewFeatures.badge("game_hotkeys")
        Hotkeys.Action.QUICK_MENU -> NewFeatures.badge("quick_menu")
        Hotkeys.Action.COMPANION -> NewFeatures.badge("companion_hotkey")
        Hotkeys.Action.MUTE -> NewFeatures.badge("game_volume")
        Hotkeys.Action.FREE_FLIGHT -> NewFeatures.badge("free_flight")
        Hotkeys.Action.TOUCH_SCREEN, Hotkeys.Action.DS_LAYOUT -> NewFeatures.badge("ds_layout")
        else -> null
    }

val GbaControls.Btn.badge: String?
    get() = when (this) {
        GbaControls.Btn.TO_COMPANION -> NewFeatures.badge("x_companion")
        GbaControls.Btn.START_2, GbaControls.Btn.SELECT_2 -> NewFeatures.badge("gba_buttons")
        // All four D-pad directions share one key, so none of them can carry a badge alone.
        GbaControls.Btn.UP, GbaControls.Btn.DOWN, GbaControls.Btn.LEFT, GbaControls.Btn.RIGHT ->
            NewFeatures.badge("dpad_keys")
        else -> null
    }
