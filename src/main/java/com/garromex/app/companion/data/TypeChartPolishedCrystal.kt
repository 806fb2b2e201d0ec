/*
 * Holds two lazily built lookup tables for type matchups: one maps numeric type IDs to display
 * names, and the other maps an encoded attacker and defender pair to a damage percentage. Kotlin's
 * lazy delegate builds each map on first read and reuses it afterwards. Only non-neutral pairings
 * are stored, with no entry valued 100, so a lookup for a neutral pairing returns null rather than
 * 100.
 */
package com.garromex.app.companion.data

/**
 * IDs run from 0 through 17 and are the same numbers used in the effectiveness keys. For example,
 * Fire is 9 and Grass is 11, so key 9 * 100 + 11 = 911 maps to 200, a double-damage hit.
 */
val typeNamesPolishedCrystal: Map<Int, String> by lazy { mapOf(0 to "Normal", 1 to "Fighting", 2 to "Flying", 3 to "Poison", 4 to "Ground", 5 to "Rock", 6 to "Bug", 7 to "Ghost", 8 to "Steel", 9 to "Fire", 10 to "Water", 11 to "Grass", 12 to "Electric", 13 to "Psychic", 14 to "Ice", 15 to "Dragon", 16 to "Dark", 17 to "Fairy") }

// Polished Crystal type effectiveness, keyed by attacker * 100 + defender (percent: 200=2x, 50=0.5x, 0=immune).
val typeEffectivenessPolishedCrystal: Map<Int, Int> by lazy { mapOf(5 to 50, 7 to 0, 8 to 50, 100 to 200, 102 to 50, 103 to 50, 105 to 200, 106 to 50, 107 to 0, 108 to 200, 113 to 50, 114 to 200, 116 to 200, 117 to 50, 201 to 200, 205 to 50, 206 to 200, 208 to 50, 211 to 200, 212 to 50, 303 to 50, 304 to 50, 305 to 50, 307 to 50, 308 to 0, 311 to 200, 317 to 200, 402 to 0, 403 to 200, 405 to 200, 406 to 50, 408 to 200, 409 to 200, 411 to 50, 412 to 200, 501 to 50, 502 to 200, 504 to 50, 506 to 200, 508 to 50, 509 to 200, 514 to 200, 601 to 50, 602 to 50, 603 to 50, 607 to 50, 608 to 50, 609 to 50, 611 to 200, 613 to 200, 616 to 200, 617 to 50, 700 to 0, 707 to 200, 713 to 200, 716 to 50, 805 to 200, 808 to 50, 809 to 50, 810 to 50, 812 to 50, 814 to 200, 817 to 200, 905 to 50, 906 to 200, 908 to 200, 909 to 50, 910 to 50, 911 to 200, 914 to 200, 915 to 50, 1004 to 200, 1005 to 200, 1009 to 200, 1010 to 50, 1011 to 50, 1015 to 50, 1102 to 50, 1103 to 50, 1104 to 200, 1105 to 200, 1106 to 50, 1108 to 50, 1109 to 50, 1110 to 200, 1111 to 50, 1115 to 50, 1202 to 200, 1204 to 0, 1210 to 200, 1211 to 50, 1212 to 50, 1215 to 50, 1301 to 200, 1303 to 200, 1308 to 50, 1313 to 50, 1316 to 0, 1402 to 200, 1404 to 200, 1408 to 50, 1409 to 50, 1410 to 50, 1411 to 200, 1414 to 50, 1415 to 200, 1508 to 50, 1515 to 200, 1517 to 0, 1601 to 50, 1607 to 200, 1613 to 200, 1616 to 50, 1617 to 50, 1701 to 200, 1703 to 50, 1708 to 50, 1709 to 50, 1715 to 200, 1716 to 200) }
