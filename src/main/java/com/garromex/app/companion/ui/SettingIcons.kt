/*
 * Holds five 12-by-12 pixel icons, each a list of twelve 12-character strings with one string per
 * row and one character per pixel. Each icon is paired with a map from character to Color. Every
 * letter used in an icon has an entry in its own map, while '.' has none in any map.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The W row across the middle and the D row near the bottom are full width inside the K outline.
 */
internal val REPEL_ROW_ICON = listOf(
    ".....KK.....",
    "....KWWK....",
    "...KKKKKK...",
    "..KPPPPPPK..",
    "..KLPPPPPK..",
    "..KLPPPPPK..",
    "..KWWWWWWK..",
    "..KLPPPPPK..",
    "..KLPPPPPK..",
    "..KPPPPPPK..",
    "..KDDDDDDK..",
    "...KKKKKK...",
)
/**
 * Letters are local to each map, so 'K' or 'W' here need not match the same letter in another
 * icon's colors.
 */
internal val REPEL_ROW_COLORS: Map<Char, Color> = mapOf(
    'K' to Color(0xFF2A1838),
    'P' to Color(0xFFA050C8),
    'L' to Color(0xFFD8A8F0),
    'W' to Color(0xFFF0F0F0),
    'D' to Color(0xFF704090),
)

internal val BIKE_ROW_ICON = listOf(
    "............",
    ".........KK.",
    "..KKK...K...",
    "...K....K...",
    "...RRRRRR...",
    "...R..R..K..",
    ".KKK.R..KKK.",
    "K...KR.K...K",
    "K.K.KR.K.K.K",
    "K...K..K...K",
    ".KKK....KKK.",
    "............",
)
/**
 * Only two letters are keyed, since this grid uses just K and R besides '.'.
 */
internal val BIKE_ROW_COLORS: Map<Char, Color> = mapOf(
    'K' to Color(0xFF202028),
    'R' to Color(0xFFE03828),
)

/**
 * The lines of B pixels run diagonally from the top right to the bottom left.
 */
internal val ROD_ROW_ICON = listOf(
    "..........BK",
    ".........BBK",
    "........BB.K",
    ".......BB..K",
    "......BB...K",
    ".....BB....K",
    "....BB.....K",
    "...KKB.....R",
    "..KWKB....RR",
    "...KBB....WW",
    "..BB.......W",
    ".BB.........",
)
internal val ROD_ROW_COLORS: Map<Char, Color> = mapOf(
    'B' to Color(0xFF8A5828),
    'K' to Color(0xFF303038),
    'R' to Color(0xFFE03828),
    'W' to Color(0xFFF0F0F0),
)

internal val FLY_ROW_ICON = listOf(
    "............",
    "KK........KK",
    "KBK......KBK",
    "KWBK....KBWK",
    ".KWBK..KBWK.",
    ".KBBBKKBBBK.",
    "..KBBBBBBK..",
    "...KBOOBK...",
    "....KBBK....",
    ".....KK.....",
    "............",
    "............",
)
internal val FLY_ROW_COLORS: Map<Char, Color> = mapOf(
    'K' to Color(0xFF282018),
    'B' to Color(0xFFB07840),
    'W' to Color(0xFFE8C890),
    'O' to Color(0xFFF8C030),
)

internal val PARTY_ROW_ICON = listOf(
    "...K....K...",
    "..KOK..KOK..",
    "..KOOKKOOK..",
    ".KOOOOOOOOK.",
    ".KOWKOOWKOK.",
    ".KOOOOOOOOK.",
    ".KOOOOOOOOK.",
    "..KOOOOOOK..",
    "...KKKKKK...",
    "KKKKKKKKKKKK",
    "KGGGGGGGDDDK",
    "KKKKKKKKKKKK",
)
/**
 * 'W' uses Color.White rather than a hex value like the other entries.
 */
internal val PARTY_ROW_COLORS: Map<Char, Color> = mapOf(
    'K' to Color(0xFF302018),
    'O' to Color(0xFFF08830),
    'W' to Color.White,
    'G' to Color(0xFF58D080),
    'D' to Color(0xFF505058),
)
