/*
 * Names every page of the settings UI and gives each its heading. Each heading key is passed
 * through tk once, when the enum class is first initialized. From then on the title stays fixed,
 * so later changes to what tk returns won't reach an existing entry's title.
 */
package com.garromex.app.companion.ui

import com.garromex.app.companion.i18n.tk

/** Every page of the settings UI; [title] is the page's own heading. */
enum class Page(val title: String) {
    HOME(tk("SETTINGS")),
    TABS(tk("TAB BAR")),
    HOME_TAB(tk("HOME TAB")),
    BUTTONS(tk("GAME BUTTONS")),
    HOTKEYS(tk("HOTKEYS")),
    SHADERS(tk("SHADERS")),
    FIELD_HUD(tk("HUD")),
    QUICK_MENU(tk("QUICK MENU")),
    TOUCH(tk("TOUCH CONTROLS")),
    SPEED(tk("SPEED OPTIONS")),
    DISPLAY(tk("DISPLAY OPTIONS")),
    BATTLE(tk("BATTLE")),
    QOL(tk("QUALITY OF LIFE")),
    OVERLAYS(tk("OVERLAY")),
    CHEATS(tk("CHEATS")),
    CHEAT_ADD(tk("ADD CODE")),
    TWEAKS(tk("TWEAKS")),
    COOP_PARTNERS(tk("PARTNERS")),
    HELP(tk("HELP")),
    BUG_REPORT(tk("SEND A BUG REPORT")),
    MY_LOOK(tk("MY LOOK")),
}
