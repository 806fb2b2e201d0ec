package com.garromex.app.companion.data

// Pattern lookup bound to one ROM image.
internal class GbGamePatchesFindHm2(private val rom: ByteArray) : (IntArray) -> Int? {
    /**
     * Same lookup as GbGamePatchesFindOne; the ROM array is not copied.
     */
    override fun invoke(bytes: IntArray): Int? = GbGamePatches.one(rom, bytes)
}
