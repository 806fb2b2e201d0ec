/*
 * Holds the app logo as pixel data in two parts that must agree: a grid of 32 strings, one per
 * pixel row with one character per pixel, and a palette from character to colour. Adding a colour
 * to the art means adding its key to LOGO_PALETTE as well.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * The logo as pixel rows: each character keys a colour in [LOGO_PALETTE]; '.' has no colour.
 */
val LOGO_ROWS = listOf(
    "..............KKKK..............",
    ".............KHHHDK.............",
    "............KHHRRRDK............",
    ".....KKK....KHRRRRDK....KKK.....",
    "....KHHDKK..KHRRRRDK..KKHHDK....",
    "...KHHRRRDK.KHRRRRDK.KHHHRRDK...",
    "...KHRRRRRDKKHRRRRDKKHHRRRRDK...",
    "...KDRRRRRRDKHRRRRDKHHRRRRDDK...",
    "....KRRRRRRRKDRRRDKHHRRRRRDK....",
    "....KDRRRRRRDKDDDDKHRRRRRDDK....",
    ".....KDRRRDDDKKKKKKDDRRRDDK.....",
    "......KDRRDKKyyYYYYKKRRDDK......",
    "..KKKKKKDDDKyyyYYYYYKDDDKKKKKK..",
    ".KHHHHHHKKKyyyKKKKYYYKKKHHHHHDK.",
    "KHHRRRRRRDKyyKKwwKKYYKHHRRRRRRDK",
    "KKKKKKKKKKKYYKwwwwKYYKKKKKKKKKKK",
    "KKKKKKKKKKKYYKwwwwKYYKKKKKKKKKKK",
    "KSWWWWWWSSKYYKKwwKKYYKSWWWWWWSSK",
    ".KSSSSSSSKKYYYKKKKYYYKKKSSSSSSK.",
    "..KKKKKKKWSKYYYYYYYYKWWSKKKKKK..",
    "......KWWWSKKYYYYYYKKWWWSK......",
    ".....KWWWWWWSKKKKKKWWWWWWSK.....",
    "....KWWWWWWWSKWWWSKWWWWWWWSK....",
    "....KWWWWWWSSKWWWWSKWWWWWWSK....",
    "...KWWWWWWSSKWWWWWSKSWWWWWWSK...",
    "...KWWWWWSSKKWWWWWSKKSWWWWWSK...",
    "...KSWWSSSK.KWWWWWSK.KSSWWSSK...",
    "....KSSSKK..KWWWWWSK..KKSSSK....",
    ".....KKK....KWWWWWSK....KKK.....",
    "............KSWWWSSK............",
    ".............KSSSSK.............",
    "..............KKKK..............",
)

/**
 * Keys are case-sensitive, so 'Y' and 'y', and 'W' and 'w', are separate colours; '.' has no
 * entry, so looking it up returns null rather than a colour.
 */
val LOGO_PALETTE = mapOf(
    'K' to Color(0xFF202020),
    'R' to Color(0xFFE83028),
    'D' to Color(0xFFB01C14),
    'H' to Color(0xFFFF9080),
    'W' to Color(0xFFFFFFFF),
    'S' to Color(0xFFC4C8D4),
    'Y' to Color(0xFFF8D030),
    'y' to Color(0xFFFFF0A0),
    'w' to Color(0xFFFFF8D8),
)
