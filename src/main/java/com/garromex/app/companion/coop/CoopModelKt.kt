@file:JvmName("CoopModelKt")

package com.garromex.app.companion.coop

const val COOP_PROTOCOL = 2

/** The Emerald SHA-1s coop runs against. */
const val EMERALD_COOP_SHA1 = "f3ae088181bf583e55daf962a92bb46f4f1d07b7"
/** See [EMERALD_COOP_SHA1]. */
const val EMERALD_DE_SHA1 = "61c2eb2b380b1a75f0c94b767a2d4c26cd7ce4e3"

val COOP_EMERALD_SHA1S = setOf(EMERALD_COOP_SHA1, EMERALD_DE_SHA1)
val COOP_EMERALD_CODES = setOf("BPEE", "BPED")

private const val HEX = "0123456789abcdef"

/** Lowercase hex, zero-padded to four digits. */
internal fun hex4(v: Int): String = v.toString(16).padStart(4, '0')

fun ByteArray.toHex(): String = buildString(size * 2) {
    for (b in this@toHex) {
        // Masking with 0xFF before the shift keeps negative bytes to two digits, so -1 gives "ff".
        append(HEX[(b.toInt() and 0xFF) ushr 4]).append(HEX[b.toInt() and 0x0F])
    }
}
