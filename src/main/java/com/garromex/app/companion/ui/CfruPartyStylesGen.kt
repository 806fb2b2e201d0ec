/*
 * Builds the party-slot styles of several hacks from one positional PartySlotStyle template, so
 * its arguments must stay in the constructor's parameter order. The template reuses
 * FireRedPartyStyle's glyph widths and the partyfr small font. Each public style varies only the
 * status-icon path, optional pokeball asset and egg label, and the Sword/Shield style then copies
 * one of them with named overrides.
 */
package com.garromex.app.companion.ui

/**
 * Party-slot style shared by the CFRU-based hacks; only the status icons,
 * the pokeball asset and the egg label differ between them.
 */
private fun cfruPartyStyle(
    statusAsset: String,
    pokeballAsset: String?,
    eggName: String,
): PartySlotStyle = PartySlotStyle(
    "partycfru",
    "partyfr/font_small.png",
    statusAsset,
    pokeballAsset,
    FireRedPartyStyle.glyphWidths,
    261,
    0,
    0xFFFFFFFF,
    0xFF737373,
    0xFF00EFFF,
    0xFF006B63,
    0xFFE73939,
    0xFF732131,
    0xFF18C621,
    0xFF63FF63,
    0xFFEFAD00,
    0xFFFFDE00,
    0xFFFF4A39,
    0xFFFF9C9C,
    0xFF212121,
    0xFF737373,
    112,
    40,
    40,
    5,
    5,
    25,
    98,
    5,
    59,
    74,
    25,
    56,
    22,
    48,
    10,
    -4,
    -4,
    0,
    0,
    0,
    true,
    2,
    29,
    60,
    60,
    8,
    19,
    32,
    true,
    DiagonalBand(4, 37, 43, 10, 99, 66, 20),
    111,
    40,
    0,
    -4,
    eggName,
    false,
    true,
    true,
)

/**
 * Only this style passes a pokeball asset; the others pass null.
 */
val UnboundPartyStyle = cfruPartyStyle(
    "partycfru/ub/status_icons.png", "partyfr/pokeball.png", "Egg",
)

val RadicalRedPartyStyle = cfruPartyStyle(
    "partycfru/rr/status_icons.png", null, "Egg",
)

/**
 * Odyssey spells its egg label in capitals; the other styles use Egg.
 */
val OdysseyPartyStyle = cfruPartyStyle(
    "partycfru/od/status_icons.png", null, "EGG",
)

/**
 * Amethyst matches RadicalRed apart from its status-icon folder.
 */
val AmethystPartyStyle = cfruPartyStyle(
    "partycfru/am/status_icons.png", null, "Egg",
)

// Odyssey status icons with its own asset folder and colours.
val SwordShieldPartyStyle = cfruPartyStyle(
    "partycfru/od/status_icons.png", null, "Egg",
).copy(
    assetDir = "partyswsh",
    green = 0xFFFFFFFF,
    greenShadow = 0xFF737373,
    textDark = 0xFF00EFFF,
    textDarkShadow = 0xFF006B63,
    orange = 0xFFE73939,
    orangeShadow = 0xFF423931,
    teal = 0xFF18C621,
    tealShadow = 0xFF18C621,
    crest = 0xFFEFAD00,
    crestShadow = 0xFFFFDE00,
    menuFill = 0xFFFF4A39,
    menuEdge = 0xFFFF9C9C,
    menuId = 0xFF212121,
    menuBar = 0xFF737373,
    boxAverage = false,
)
