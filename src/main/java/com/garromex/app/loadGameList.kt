/*
 * Lists games under root with StatesBrowser, using keys from libraryKeys and labelling each path
 * through GameTitles.label.
 */
package com.garromex.app

import java.io.File

internal fun SettingsActivity.loadGameList(root: File): List<StatesBrowser.Game> {
    val scanKeys = StatesBrowser.libraryKeys(this, prefs)
    return StatesBrowser.list(root, scanKeys) { p ->
        GameTitles.label(this, prefs, p)
    }
}
