package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * A DS page pattern: a small tile grid ([tile], one string a row, one character a cell) and the
 * colour of each character; [DsBackdrop] repeats it. The tree holds none of the patterns' tiles or
 * colours, so each is one blank cell (drawn transparent) until they are found.
 */
enum class DsPattern(val tile: List<String>, val colors: Map<Char, Color>) {
    BLACK_PARTY(NO_TILE, emptyMap()),
    PLATINUM_PARTY(NO_TILE, emptyMap()),
    BLACK_DEX(NO_TILE, emptyMap()),
    BLACK2_DEX(NO_TILE, emptyMap()),
    HGSS_DEX(NO_TILE, emptyMap()),
    BLACK_BAG(NO_TILE, emptyMap()),
    PLATINUM_BAG(NO_TILE, emptyMap()),
}

/** One blank cell: the tile of a pattern whose grid the tree does not hold. */
private val NO_TILE = listOf(" ")
