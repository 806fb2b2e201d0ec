package com.garromex.app.companion.data

/**
 * The short label of a Gen 3-6 status word: sleep turns in bits 0-2, then poison, burn, freeze,
 * paralysis and bad poison; blank when there is none.
 */
fun statusLabel(status: Long): String = when {
    status and 0x7L != 0L -> "SLP"
    status and 0x80L != 0L -> "TOX"
    status and 0x8L != 0L -> "PSN"
    status and 0x10L != 0L -> "BRN"
    status and 0x20L != 0L -> "FRZ"
    status and 0x40L != 0L -> "PAR"
    else -> ""
}

/** A type multiplier in percent as "×N": 200 gives "×2", 50 gives "×0.5", 25 gives "×0.25". */
fun formatMultiplier(pct: Int): String {
    val whole = pct / 100
    val frac = (pct % 100).toString().padStart(2, '0').trimEnd('0')
    return if (frac.isEmpty()) "×$whole" else "×$whole.$frac"
}

/** A height in decimetres in feet and inches, rounded to the inch: 17 gives 5'07". */
fun formatDexHeight(decimetres: Int): String {
    val inches = (decimetres * 3937 + 500) / 1000
    return "${inches / 12}'${(inches % 12).toString().padStart(2, '0')}\""
}

/** A weight in hectograms in pounds with one decimal: 905 gives "199.5 lbs". */
fun formatDexWeight(hectograms: Int): String {
    val tenths = (hectograms * 220462L + 50000L) / 100000L
    return "${tenths / 10}.${tenths % 10} lbs"
}
