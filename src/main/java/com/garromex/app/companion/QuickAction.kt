/*
 * Defines the quick menu's buttons, each holding as its label whatever tk returns for the English
 * text given.
 */
package com.garromex.app.companion

import com.garromex.app.companion.i18n.tk

/** One button in the quick menu. */
enum class QuickAction(val label: String) {
    /**
     * Declaration order fixes each constant's ordinal and its position in entries and values().
     */
    PC(tk("PC")),
    HEAL(tk("HEAL")),
    FLY(tk("FLY")),
    FLIGHT(tk("TAKE OFF")),
    FLASH(tk("FLASH")),
    REPEL(tk("REPEL")),
    BIKE(tk("BIKE")),
    ROD(tk("ROD")),
    WILD(tk("WILD ENCOUNTERS")),
    SAVE_STATE(tk("SAVE STATE")),
    LOAD_STATE(tk("LOAD STATE")),
    FF(tk("FF")),
    TURBO(tk("TURBO A")),
    TOUCH_SCREEN(tk("TOUCH SCREEN")),
    COMPANION(tk("COMPANION")),
    SOFT_RESET(tk("SOFT RESET"))
}
