package com.garromex.app.overlay

import com.garromex.app.companion.i18n.tk

/**
 * The picker's choices with the label each one shows: none first, then the built-in frames in
 * enum order, then the store's overlays by their names (the order of [OverlayChoice.all]).
 */
fun overlayChoices(store: OverlayStore): List<Pair<OverlayChoice, String>> =
    listOf(OverlayChoice.None to tk("NONE")) +
        BuiltInFrames.Style.entries.map { OverlayChoice.BuiltIn(it) to it.name } +
        store.list().map { OverlayChoice.Imported(it.id) to it.name }

/** The label of the choice stored under [key]; the key itself when [choices] doesn't hold it. */
fun overlayLabel(choices: List<Pair<OverlayChoice, String>>, key: String): String =
    choices.firstOrNull { it.first.key == key }?.second ?: key
