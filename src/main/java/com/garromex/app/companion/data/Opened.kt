/*
 * Finds four 12-byte sections of block by each id's slot in order, e.g. id 0 in slot 2 starts at
 * byte 24.
 */
package com.garromex.app.companion.data

internal class Opened(val block: ByteArray, order: IntArray) {
    val growth = order.indexOf(0) * 12
    val attacks = order.indexOf(1) * 12
    val evs = order.indexOf(2) * 12
    val misc = order.indexOf(3) * 12
    val ivs: List<Int>
        get() {
            val w = u32le(block, misc + 4)
            // Six 5-bit fields are unpacked, lowest bits first.
            return (0 until 6).map { ((w shr (it * 5)) and 0x1FL).toInt() }
        }
    val evList: List<Int>
        get() = (0 until 6).map { block[evs + it].toInt() and 0xFF }
}
