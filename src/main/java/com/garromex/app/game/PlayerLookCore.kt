/*
 * Declares the look operations an implementer provides: refreshing with an optional palette,
 * swapping palettes, and replacing blocks.
 */
package com.garromex.app.game

interface PlayerLookCore {
    fun refreshLook(palette: ByteArray?): Boolean
    fun repaletteLook(from: ByteArray, to: ByteArray): Int
    fun replaceLookBlocks(addresses: IntArray, lengths: IntArray, crcs: IntArray, data: ByteArray): Int
}
