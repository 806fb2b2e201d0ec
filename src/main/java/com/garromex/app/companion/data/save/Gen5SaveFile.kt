/*
 * Checks a raw save file, finds the Gen5Layout whose footer holds a fixed marker, and keeps a
 * private copy of the bytes. data hands out the first layout.size bytes for reading and editing.
 * withData writes them back, recomputing the CRC-16 of each changed block, its checksum-table
 * entry and the table's own CRC, then copies the first half over the second.
 */
package com.garromex.app.companion.data.save

/**
 * A whole Black / White save file and the layout found in it.
 */
class Gen5SaveFile private constructor(val bytes: ByteArray, val layout: Gen5Layout) {

    /**
     * Each call returns a fresh copy, so edits stay out of bytes until they go through withData.
     */
    val data: ByteArray get() = bytes.copyOfRange(0, layout.size)

    /**
     * [bytes] with [edited] spliced into the live half, the blocks the edit
     * touched re-checksummed.
     */
    fun withData(edited: ByteArray): ByteArray {
        require(edited.size == layout.size)
        val out = bytes.copyOf()
        edited.copyInto(out)
        for ((off, len, block) in layout.editedBlocks) {
            // Blocks left unchanged keep their stored checksums.
            if ((off until off + len).all { out[it] == bytes[it] }) continue // untouched
            val crc = Gen4SaveFile.crc16(out, off, len)
            // Each block's own checksum sits 2 bytes past its end.
            putU16(out, off + len + 2, crc)
            putU16(out, layout.checksums + 2 * block, crc) // checksum table entry
        }
        // This runs after the entry updates because it covers the table they were written to.
        putU16(out, layout.checksumsCrc, Gen4SaveFile.crc16(out, layout.checksums, layout.checksumsLen))
        out.copyInto(out, layout.size, 0, layout.size) // keep the halves twins
        return out
    }

    sealed class Parsed {
        class Failed(val reason: String) : Parsed()
        class Ok(val save: Gen5SaveFile) : Parsed()
    }

    companion object {
        fun parse(bytes: ByteArray): Parsed {
            if (bytes.size < 524288) {
                return Parsed.Failed("not a Black / White save (${bytes.size} bytes)")
            }
            // The first matching layout in entry order wins.
            val layout = Gen5Layout.entries.firstOrNull {
                u32(bytes, it.footerMagic) == 0x31053527L
            } ?: return Parsed.Failed("not a Black / White save (no footer)")
            // Only the checksum table's CRC is verified here; the individual blocks are not.
            if (Gen4SaveFile.crc16(bytes, layout.checksums, layout.checksumsLen) !=
                u16(bytes, layout.checksumsCrc)) {
                return Parsed.Failed("its checksums don't match")
            }
            if (u32(bytes, layout.dex) != 0xBEEFCAFEL) {
                return Parsed.Failed("its Pokédex isn't where it should be")
            }
            // Keeping a copy means later changes to the caller's array don't reach this save.
            return Parsed.Ok(Gen5SaveFile(bytes.copyOf(), layout))
        }
    }
}
