/*
 * Defines joypad key bits, each a distinct single bit, so keys combine into one mask with OR.
 */
package com.garromex.app.companion.data

/** Joypad key bit values. */
internal object CoreKey {
    const val A = 0x0001; const val B = 0x0002; const val SELECT = 0x0004; const val START = 0x0008
    const val RIGHT = 0x0010; const val LEFT = 0x0020; const val UP = 0x0040; const val DOWN = 0x0080
    /**
     * R and L sit above the eight low d-pad bits.
     */
    const val R = 0x0100; const val L = 0x0200
    const val X = 0x0400; const val Y = 0x0800
}
