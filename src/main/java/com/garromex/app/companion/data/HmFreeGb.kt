package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path

/**
 * Patch writes for known Game Boy carts, matched by the ROM's SHA-1
 * (see HM_FREE_GB).
 */
object HmFreeGb {

    class Edit(val offset: Long, val expect: String?, val value: String)

    class Cart(val name: String, val sha1s: Set<String>, val edits: List<Edit>)

    /** Base address the edits' cart offsets are placed at. */
    private const val STRIKER_BASE = 0x1000_0000L

    /** The edits for a verified cart, or null to leave the ROM untouched. */
    fun find(sha1: String, rom: ByteArray): HmFree.Patch? {
        val cart = HM_FREE_GB.firstOrNull { sha1 in it.sha1s } ?: return null
        val writes = mutableListOf<InstantText.Write>()
        for (edit in cart.edits) {
            val value = hex(edit.value)
            // With no expected bytes given, the target range must be all zero.
            val expect = edit.expect?.let(::hex) ?: ByteArray(value.size)
            // A length that disagrees with the value is a data bug; declining to
            // patch beats writing a value the current bytes cannot be verified
            // against.
            if (expect.size != value.size) return null

            val at = edit.offset.toInt()
            if (at < 0 || rom.size < at + expect.size) return null
            // Any bounds or content mismatch drops the whole cart, so a partial patch is never
            // returned.
            if (!rom.copyOfRange(at, at + expect.size).contentEquals(expect)) return null

            // Writes go out in chunks of at most four bytes, each with its own expected slice. A
            // 6-byte value becomes 4 bytes at +0 and 2 bytes at +4.
            for (off in value.indices step 4) {
                val n = minOf(4, value.size - off)
                writes += InstantText.Write(
                    STRIKER_BASE + edit.offset + off,
                    expect.copyOfRange(off, off + n),
                    value.copyOfRange(off, off + n),
                )
            }
        }
        return HmFree.Patch(writes)
    }

    /**
     * A failure to read or hash the file gives null.
     */
    fun find(path: Path): HmFree.Patch? = runCatching {
        val rom = FileSystem.SYSTEM.read(path) { readByteArray() }
        find(sha1(rom).hex(), rom)
    }.getOrNull()

    private fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
