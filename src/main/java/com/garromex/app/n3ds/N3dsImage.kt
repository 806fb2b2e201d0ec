/*
 * Parses a 3DS cart image from a file held open read-only. Construction checks for an NCSD header
 * or a bare NCCH and locates partition 0. When that partition's flag marks it decrypted,
 * construction also reads the extended header, the plain and logo regions, the ExeFS entry list
 * and the RomFS level-3 tables, which are walked into a file list. If any step fails, the file is
 * closed and NotACart is thrown. Once built, readers reach data through the shared
 * RandomAccessFile. The companion holds little-endian helpers and the code unpacker.
 */
package com.garromex.app.n3ds

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * A Nintendo 3DS cart image (CCI/.3ds or a bare partition 0) over a seekable
 * file, opened read-only. Only the first partition is read; its ExeFS and
 * RomFS listings are only filled in when the partition is decrypted.
 */
class N3dsImage(val file: File) : Closeable {
    private val raf = RandomAccessFile(file, "r")

    /**
     * Byte offset of partition 0: it is 0 for a bare NCCH, otherwise the u32 at 0x120 times UNIT
     * (for example, 4 gives 0x800).
     */
    val ncchAt: Long
    val ncsd: ByteArray
    val ncch: ByteArray
    val exheader: ByteArray
    val logo: ByteArray
    val plain: ByteArray
    val exeFiles: List<ExeFile>
    /**
     * Absolute start of RomFS level 3; the table offsets and file data are relative to it.
     */
    val level3At: Long
    /**
     * Level-3 header plus directory and file tables, sized by the file-data offset at 0x24 so it
     * stops where file data begins.
     */
    val romTables: ByteArray

    val romFiles: List<RomFile>
    private val romByPath: Map<String, RomFile>

    init {
        try {
            val ncsd0 = ByteArray(0x200)
            raf.readFully(ncsd0)
            val bareNcch = String(ncsd0, 0x100, 4, Charsets.US_ASCII) == "NCCH"
            if (!bareNcch && String(ncsd0, 0x100, 4, Charsets.US_ASCII) != "NCSD") throw NotACart("no NCSD header")
            // A bare partition 0 is just the NCCH from offset 0: no NCSD header
            // to read when there's no NCSD above it.
            ncchAt = if (bareNcch) 0 else u32(ncsd0, 0x120) * UNIT
            // Keeps the NCSD read that follows between the 0x200-byte header and MAX_HEADER.
            if (!bareNcch && (ncchAt < 0x200 || ncchAt > MAX_HEADER)) throw NotACart("first partition out of place")
            ncsd = if (bareNcch) ByteArray(0) else read(0, ncchAt.toInt())
            ncch = read(ncchAt, UNIT.toInt())
            if (String(ncch, 0x100, 4, Charsets.US_ASCII) != "NCCH") throw NotACart("no NCCH header")
            if (decrypted) {
                exheader = read(ncchAt + UNIT, 0x800)
                plain = region(0x190)
                logo = region(0x198)
                val exefsAt = ncchAt + u32(ncch, 0x1A0) * UNIT
                val exefsHeader = read(exefsAt, UNIT.toInt())
                // The ExeFS header holds 10 slots of 16 bytes: an 8-byte name, a 4-byte offset and
                // a 4-byte size. A slot with an empty name or a zero size is skipped, and offsets
                // count from one UNIT past the header.
                exeFiles = (0 until 10).mapNotNull { i ->
                    val e = i * 16
                    val name = String(exefsHeader, e, 8, Charsets.US_ASCII).trimEnd('\u0000')
                    val size = u32(exefsHeader, e + 0xC)
                    if (name.isEmpty() || size == 0L) null
                    else ExeFile(name, exefsAt + UNIT + u32(exefsHeader, e + 8), size.checked())
                }
                val romfsAt = ncchAt + u32(ncch, 0x1B0) * UNIT
                val ivfc = read(romfsAt, 0x60)
                if (String(ivfc, 0, 4, Charsets.US_ASCII) != "IVFC") throw NotACart("no RomFS")
                // This field is a log2 block size; level 3 starts after the 0x60 IVFC header plus
                // the size at 0x08, rounded up to that block size. For example, 0x20 with a log2
                // of 12 gives roundUp(0x80, 0x1000) = 0x1000.
                val level3size = le32(ivfc, 0x4C)
                level3At = romfsAt + roundUp(0x60 + u32(ivfc, 0x08), 1L shl level3size)
                // A 40-byte read first fetches the size at 0x24, then the whole table block is
                // read.
                romTables = read(level3At, u32(read(level3At, 40), 0x24).checked())
                romFiles = listFiles().sortedBy { it.dataOffset }
                // If two entries share a path, associateBy keeps the later one in data-offset
                // order.
                romByPath = romFiles.associateBy { it.path }
            } else {
                exheader = ByteArray(0); logo = ByteArray(0); plain = ByteArray(0)
                exeFiles = emptyList(); level3At = 0; romTables = ByteArray(0)
                romFiles = emptyList(); romByPath = emptyMap()
            }
        } catch (e: Exception) {
            // The caller never receives the object when init throws, so the handle is closed here;
            // other exceptions are wrapped using their toString.
            raf.close()
            throw if (e is NotACart) e else NotACart(e.toString())
        }
    }

    /** The partition's program id. */
    val programId: Long get() = le64(ncch, 0x118)

    /** The title id from the NCSD header, or the program id for a bare partition. */
    val titleId: Long get() = if (ncsd.size != 0) le64(ncsd, 0x108) else le64(ncch, 0x118)

    val decrypted: Boolean get() = ncch[0x18F].toInt() and 4 != 0

    /**
     * The entry at `at` is an offset and the entry at at+4 is a size, both in UNITs relative to
     * the partition; a zero size returns an empty array without touching the file.
     */
    private fun region(at: Int) = (u32(ncch, at + 4) * UNIT).let { size ->
        if (size == 0L) ByteArray(0) else read(ncchAt + u32(ncch, at) * UNIT, size.checked())
    }

    /**
     * A directory entry has its next sibling at 0x04, first child at 0x08, first file at 0x0C, and
     * name length and UTF-16LE name at 0x14 and 0x18. A file entry has its next sibling at 0x04,
     * data offset at 0x08, size at 0x10, and name length and name at 0x1C and 0x20. Chains end at
     * 0xFFFFFFFF.
     */
    private fun listFiles(): List<RomFile> {
        val dirTable = le32(romTables, 0x0C)
        val fileTable = le32(romTables, 0x1C)
        val out = ArrayList<RomFile>()
        fun walk(dirOff: Int, parent: String, depth: Int) {
            // The depth cap bounds recursion, and MAX_FILES bounds the file loop.
            if (depth > 32) throw NotACart("RomFS folders too deep")
            var at = dirTable + dirOff
            val path = String(romTables, at + 0x18, le32(romTables, at + 0x14), Charsets.UTF_16LE)
                .let { if (it.isEmpty()) parent else parent + it + "/" }
            var f = le32(romTables, at + 0x0C)
            while (f != 0xFFFFFFFF.toInt()) {
                at = fileTable + f
                val name = String(romTables, at + 0x20, le32(romTables, at + 0x1C), Charsets.UTF_16LE)
                out += RomFile(path + name, at, le64(romTables, at + 0x08), le64(romTables, at + 0x10))
                f = le32(romTables, at + 0x04)
                if (out.size > MAX_FILES) throw NotACart("RomFS file list too long")
            }
            // The child link is re-read from dirOff because `at` was moved onto file entries.
            var d = le32(romTables, dirTable + dirOff + 8)
            while (d != 0xFFFFFFFF.toInt()) {
                walk(d, path, depth + 1)
                d = le32(romTables, dirTable + d + 4)
            }
        }
        walk(0, "", 0)
        return out
    }

    class RomFile(val path: String, internal val meta: Int, val dataOffset: Long, val size: Long)
    class ExeFile(val name: String, val at: Long, val size: Int)
    class NotACart(message: String) : Exception(message)

    /** A RomFS file by its full path from the RomFS root, or null. */
    fun romFile(path: String) = romByPath[path]

    /** Read into [into] starting at [at]. readFully throws on a short read
     *  rather than silently truncating. */
    @Synchronized
    fun readRom(file: RomFile, offset: Long, into: ByteArray, at: Int = 0, count: Int = into.size - at) {
        if (offset < 0 || offset + count > file.size) throw NotACart("read past ${file.path}")
        // The absolute position is level3At plus the file-data base at 0x24, plus the file's
        // dataOffset, plus the requested offset.
        raf.seek(level3At + u32(romTables, 0x24) + file.dataOffset + offset)
        raf.readFully(into, at, count)
    }

    /**
     * checked limits a whole-file read to MAX_IN_MEMORY bytes.
     */
    fun readRom(file: RomFile) = ByteArray(file.size.checked()).also { readRom(file, 0, it) }

    /** An ExeFS file taken whole by name, or null when there is none. */
    fun readExe(name: String): ByteArray? = exeFiles.find { it.name == name }?.let { read(it.at, it.size) }

    @Synchronized
    private fun read(at: Long, count: Int) = ByteArray(count).also { raf.seek(at); raf.readFully(it) }

    override fun close() = raf.close()

    companion object {
        private const val MAX_FILES = 100_000

        /** [checked]: a size read from the image can't become an allocation
         *  or file offset beyond [MAX_IN_MEMORY]. */
        private fun Long.checked() =
            if (this in 0..MAX_IN_MEMORY) toInt() else throw NotACart("part too big: $this")

        // UNIT is the 0x200-byte unit used by the NCSD and NCCH offset and size fields.
        const val UNIT = 0x200L
        const val MAX_IN_MEMORY = 256L shl 20
        private const val MAX_HEADER = 1L shl 20

        // Example: roundUp(0x61, 0x20) = (0x61 + 0x1F) / 0x20 * 0x20 = 0x80.
        fun roundUp(value: Long, to: Long) = (value + to - 1) / to * to

        fun le32(b: ByteArray, o: Int): Int =
            (b[o].toInt() and 255) or (b[o + 1].toInt() and 255 shl 8) or
                (b[o + 2].toInt() and 255 shl 16) or (b[o + 3].toInt() shl 24)
        // Masking keeps 0xFFFFFFFF as 4294967295 rather than -1.
        fun u32(b: ByteArray, o: Int) = le32(b, o).toLong() and 0xFFFFFFFFL
        fun le64(b: ByteArray, o: Int) = u32(b, o) or (le32(b, o + 4).toLong() shl 32)

        // Writes the low byte first, the inverse of le32.
        fun put32(b: ByteArray, o: Int, v: Long) { b[o] = v.toByte(); b[o + 1] = (v shr 8).toByte(); b[o + 2] = (v shr 16).toByte(); b[o + 3] = (v shr 24).toByte() }
        fun put64(b: ByteArray, o: Int, v: Long) { put32(b, o, v); put32(b, o + 4, v ushr 32) }

        fun sha256(b: ByteArray, from: Int = 0, count: Int = b.size - from) =
            MessageDigest.getInstance("SHA-256").run { update(b, from, count); digest() }

        /** Undoes the backwards LZ77 packing of the ExeFS code. [packed] stays
         *  untouched. Every index is derived from the input, so corruption can
         *  only land in an IndexOutOfBounds that becomes an ordinary
         *  unreadable-code error. */
        fun unpackCode(packed: ByteArray): ByteArray {
            if (packed.size < 8) throw NotACart("code too short")
            // The top byte of the footer is the length from the end back to where decoding starts;
            // the low 24 bits are the distance from the end back to where packed data stops. The
            // u32 at size-4 is the number of bytes the output grows by.
            val footer = u32(packed, packed.size - 8)
            // The output begins as a copy of the input, so bytes below the packed region keep
            // their original values.
            val out = packed.copyOf((packed.size + u32(packed, packed.size - 4)).checked())
            var i = packed.size - (footer ushr 24).toInt()
            val end = packed.size - (footer and 0xFFFFFF).toInt()
            var o = out.size
            if (end < 0 || i > packed.size || i < end) throw NotACart("code footer")
            try {
                while (i > end) {
                    // Each flag byte controls 8 tokens, starting from its high bit; a 0 bit copies
                    // a literal, and a 1 bit is a back-reference into bytes already written above
                    // `o`.
                    val flags = packed[--i].toInt() and 255
                    for (bit in 0 until 8) {
                        if (flags shl bit and 0x80 == 0) {
                            out[--o] = packed[--i]
                        } else {
                            val bytes = (packed[i - 1].toInt() and 255) shl 8 or (packed[i - 2].toInt() and 255)
                            i -= 2
                            // Example: bytes 0x2005 gives disp 5 + 3 = 8 and count 2 + 3 = 5.
                            val disp = (bytes and 0xFFF) + 3
                            val count = (bytes ushr 12) + 3
                            repeat(count) { --o; out[o] = out[o + disp] }
                        }
                        // Stops partway through a flag byte once the input reaches `end`.
                        if (i <= end) break
                    }
                }
            } catch (e: IndexOutOfBoundsException) {
                throw NotACart("code doesn't unpack")
            }
            return out
        }
    }
}
