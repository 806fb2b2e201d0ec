/*
 * Pairs an address, at, with crc32; offset gives that address as an Int.
 */
package com.garromex.app.companion.kits

data class KitHint(val at: Long, val crc32: Long) {
    /** [at] relative to 0x08000000. */
    val offset: Int get() = (at - (1L shl 27)).toInt()

    companion object {
        const val BYTES = 32
    }
}
