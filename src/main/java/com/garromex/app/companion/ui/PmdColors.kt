package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The Mystery Dungeon look of the DUNGEON and JOBS pages: the dark blue backdrop, the message
 * windows' fill and their [FRAME] ring (outermost first, each a colour and its width in GBA px),
 * the text, the HP bar and the floor map's tiles and markers.
 */
object PmdColors {
    val BACKDROP_TOP = Color(0xFF203868)
    val BACKDROP_BOTTOM = Color(0xFF081830)
    val FILL = Color(0xFF102850)
    val FRAME: List<Pair<Color, Int>> = listOf(
        Color(0xFF000818) to 1, Color(0xFFB8C8E8) to 1, Color(0xFF4060A0) to 1,
    )
    val TEXT = Color(0xFFF8F8F8)
    val SHADOW = Color(0xFF081020)
    val NAME = Color(0xFFF8E060)
    val FLOOR_LABEL = Color(0xFF88D0F8)
    val MOVE = Color(0xFFA8E8A8)
    val MUTED = Color(0xFF98A8C8)
    val BAR_LINE = Color(0xFF000818)
    val HP = Color(0xFF38D848)
    val HP_LOST = Color(0xFFC83838)
    val MAP_FLOOR = Color(0xFF4868B8)
    val MAP_FLOOR_EDGE = Color(0xFFA8C0F8)
    val MAP_LIQUID = Color(0xFF3098D8)
    val MAP_REVEALED = Color(0xFF304070)
    val MAP_STAIRS = Color(0xFFF8F8F8)
    val MAP_LEADER = Color(0xFFF8D030)
    val MAP_PARTNER = Color(0xFF68D868)

    /** The bag's Mystery Dungeon look (the ITEMS page's PMD bags): the message window's ring, fill and text, one look for the three games. */
    val RED = PmdPalette(FRAME, FILL, TEXT, SHADOW, NAME)
    val SKY = RED
    val TD = RED
}
