/*
 * Declares a two-value enum, MOVES and PARTY, for selecting between battle-button windows.
 */
package com.garromex.app.companion.ui

enum class BattleButtonsWindow {
    MOVES,
    PARTY,
}
