package com.garromex.app.companion.data

// Pattern lookup bound to one ROM image.
internal class GbGamePatchesFindOne(private val rom: ByteArray) : (IntArray) -> Int? {
    /**
     * Searches the array given at construction; this class makes no copy.
     */
    override fun invoke(bytes: IntArray): Int? = GbGamePatches.one(rom, bytes)
}
