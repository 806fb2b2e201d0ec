package com.garromex.app.companion.data

import kotlin.math.min

/**
 * FSYS container reader — unpacks an archive into its fileId -> bytes table.
 * An entry is LZSS-compressed when its compressed flag is set; it is raw when the flag is clear.
 */
object Fsys {

    /**
     * Unpacks an FSYS archive into its fileId to bytes table. An entry whose compressed flag
     * is set is LZSS; otherwise it is a raw slice.
     */
    fun files(archive: ByteArray): Map<Int, ByteArray> {
        // Too short for the 0x60-byte header, or the magic is missing: return an empty map rather
        // than throw.
        if (archive.size < 0x60 || archive.decodeToString(0, 4) != "FSYS") return emptyMap()
        val fileCount = u32(archive, 0x0C).toInt()
        val tableOff = u32(archive, 0x40).toInt()

        val result = HashMap<Int, ByteArray>()
        for (i in 0 until fileCount) {
            val ptrPos = tableOff + i * 4
            // The pointer table runs past the end, so this entry and all later ones are
            // unreachable; stop.
            if (ptrPos + 4 > archive.size) break
            val entryStart = u32(archive, ptrPos).toInt()
            // The entry header must fit whole; 24 bytes covers the packed-size field at +0x14.
            if (entryStart + 24 > archive.size) continue
            val fileId = u16(archive, entryStart)
            val fileStart = u32(archive, entryStart + 4).toInt()
            val fileSize = u32(archive, entryStart + 8).toInt()
            // Bit 31 of the field at entry+12 is the packed flag: when set and an LZSS header
            // sits at fileStart, the packed payload begins 0x10 past it, its packed size is read
            // from entry+0x14, and it expands to fileSize.
            val packedFlag = (u32(archive, entryStart + 12) and 0x80000000L) != 0L
            // With the flag set but no room for the 0x10-byte LZSS header, the entry is read raw.
            val packed = packedFlag && fileStart + 0x10 <= archive.size &&
                archive.decodeToString(fileStart, fileStart + 4) == "LZSS"
            val bytes = if (packed) {
                val packedSize = u32(archive, entryStart + 0x14).toInt()
                // Clamp the packed end to the archive so a too-large packed size cannot read past
                // it.
                Lzss.unpack(archive, fileStart + 0x10, min(archive.size, fileStart + 0x10 + packedSize), fileSize)
            } else {
                if (fileStart + fileSize > archive.size) continue
                archive.copyOfRange(fileStart, fileStart + fileSize)
            }
            // A repeated fileId keeps the later entry.
            result[fileId] = bytes
        }
        return result
    }
}

/**
 * Big-endian: the byte at o is the high byte.
 */
private fun u16(b: ByteArray, o: Int) = b[o].toInt() and 0xFF shl 8 or (b[o + 1].toInt() and 0xFF)
private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() shl 16 or u16(b, o + 2).toLong()
