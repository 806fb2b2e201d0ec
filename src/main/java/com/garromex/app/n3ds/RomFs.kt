package com.garromex.app.n3ds

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

/**
 * A tiny read-only parser for the 3DS "cart image" (a `.3ds`/`.cci`): it reads the RomFS
 * directory tree, and the entries of any `CRAG` file-archive (`.garc`). It understands the bare
 * `NCCH` and the `NCSD`-wrapped forms.
 *
 * Usage: open one instance per cart, query many paths, [close] when done. Only the header,
 * metadata tables and the looked-up file's own bytes are read from disk, so a full cart never
 * needs to fit in memory.
 */
class RomFs(cart: File) : AutoCloseable {
    private val raf = RandomAccessFile(cart, "r")

    // The two metadata tables, fetched once (they are small compared to the data area).
    private val dirs: ByteArray
    private val files: ByteArray
    private val data: Long

    init {
        try {
        var base = 0L
        // A bare NCCH has 'NCCH' at +0x100, an NCSD-wrapped cart has 'NCSD' there.
        val sig = read(0, 0x200)
        val bareNcch = String(sig, 0x100, 4, Charsets.US_ASCII) == "NCCH"
        val isNcsd = !bareNcch && String(sig, 0x100, 4, Charsets.US_ASCII) == "NCSD"
        require(bareNcch || isNcsd) { "not a cart image" }
        if (!bareNcch) { // NCSD: partition 0 offset at 0x120 (u32, media units of 0x200)
            // The u32 is masked to unsigned before being scaled by 0x200; a value of 4 gives
            // 0x800.
            base = (sig.littleEndian().getInt(0x120).toLong() and 0xffffffffL) * MEDIA_UNIT
        }
        val ncch = read(base, 0x200)
        require(String(ncch, 0x100, 4, Charsets.US_ASCII) == "NCCH")
        // The RomFS block inside the NCCH: its media-unit offset is at NCCH +0x1B0 (u32).
        val romfsAt = base + (ncch.littleEndian().getInt(0x1b0).toLong() and 0xffffffffL) * MEDIA_UNIT
        val ivfc = read(romfsAt, 0x60)
        require(String(ivfc, 0, 4, Charsets.US_ASCII) == "IVFC") { "no RomFS" }
        // The level-3 data follows the 0x60-byte IVFC header plus the size at +0x08, aligned up to
        // the block size given as log2 at +0x4C.
        val logical = 1L shl ivfc.littleEndian().getInt(0x4c)
        // Rounds up to a multiple of the block size. With +0x08 = 0x5C0 and log2 = 12, 0x620
        // rounds up to 0x1000.
        val dataAt = romfsAt + (0x60 + ivfc.littleEndian().getInt(0x08).toLong() + logical - 1) / logical * logical
        val header = read(dataAt, 0x28).littleEndian()
        // Offsets in the level-3 header are relative to its start; read() rejects ranges that fall
        // outside the file.
        dirs = read(dataAt + header.getInt(0x0c), header.getInt(0x10))
        files = read(dataAt + header.getInt(0x1c), header.getInt(0x20))
        // File-entry data offsets are relative to this point.
        data = dataAt + header.getInt(0x24)
        } catch (e: Throwable) {
            raf.close()
            throw e
        }
    }

    private fun ByteArray.littleEndian(): ByteBuffer =
        ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

    private fun read(at: Long, length: Int): ByteArray {
        // Written as at <= length - length rather than at + length <= length, so a huge offset
        // cannot overflow.
        require(length >= 0 && at >= 0 && at <= raf.length() - length) { "truncated cart image" }
        return ByteArray(length).also { raf.seek(at); raf.readFully(it) }
    }

    /** Whether an entry at [entry] and its name (u32 length at [lenAt]) lie inside [table]. */
    private fun fits(table: ByteArray, entry: Int, lenAt: Int): Boolean {
        // The subtraction form keeps the bound check from overflowing Int on a large entry offset.
        if (entry < 0 || entry > table.size - lenAt - 4) return false
        val nameLen = table.littleEndian().getInt(entry + lenAt)
        return nameLen >= 0 && nameLen <= table.size - entry - lenAt - 4
    }

    /** UTF-16LE name of a directory/file entry at [entry] whose (u32 length at [lenAt]) precedes it. */
    private fun name(table: ByteArray, entry: Int, lenAt: Int): String {
        val nameLen = table.littleEndian().getInt(entry + lenAt)
        return String(table, entry + lenAt + 4, nameLen, Charsets.UTF_16LE)
    }

    /** Read the file at [path] (e.g. `/a/2/1/7`), or null if absent. */
    fun read(path: String): ByteArray? {
        val (offset, size) = find(path) ?: return null
        // A ByteArray can't be longer than Int.MAX_VALUE, so larger files are reported absent.
        if (size > Int.MAX_VALUE) return null
        return read(offset, size.toInt())
    }

    /**
     * Read entry [index] of the `CRAG` file-archive (`.garc`) at [path], or null if [path] is not a
     * CRAG or holds no such entry.
     */
    fun garcFile(path: String, index: Int): ByteArray? {
        val (offset, size) = find(path) ?: return null
        if (size < 0x1c) return null
        var h = read(offset, 0x1c)
        if (String(h, 0, 4, Charsets.US_ASCII) != "CRAG") return null
        val headerSize = h.littleEndian().getInt(0x10)
        // The 4 MiB cap bounds the buffer allocated from an on-disk size.
        if (headerSize <= 0 || headerSize.toLong() > size || headerSize > 4 * 1024 * 1024) return null
        h = read(offset, headerSize)
        val b = h.littleEndian()
        // The OTAF chunk starts where the CRAG header (its size at +0x04) ends; skip it into BTAF.
        var off = b.getInt(4)
        // Each offset is range-checked before its magic and size are read, so malformed input
        // returns null instead of throwing.
        if (off !in 0..headerSize - 8 || String(h, off, 4, Charsets.US_ASCII) != "OTAF") return null
        off += b.getInt(off + 4)
        if (off !in 0..headerSize - 12 || String(h, off, 4, Charsets.US_ASCII) != "BTAF") return null
        val count = b.getInt(off + 8)
        if (index !in 0 until count) return null
        // Each entry is a presence bitmap word followed by 12 bytes (start, end, length) per set bit;
        // the first sub-file of entry [index] is returned.
        off += 0x0c
        var seen = 0
        // Entries vary in length, so every entry before [index] has to be walked to reach it.
        while (seen < count) {
            if (off > headerSize - 4) return null
            val word = b.getInt(off)
            off += 4
            var first = true
            for (bit in 0 until 32) {
                if (((word ushr bit) and 1) != 0) {
                    if (seen == index && first) {
                        if (off > headerSize - 8) return null
                        val start = b.getInt(off)
                        val end = b.getInt(off + 4)
                        // start and end are relative to the end of the CRAG header; adding in Long
                        // keeps the check from overflowing.
                        if (start < 0 || end < start || end + headerSize.toLong() > size) return null
                        return read(offset + headerSize + start, end - start)
                    }
                    off += 12 // skip this sub-file's start/end/length
                    first = false
                }
            }
            // The bitmap had no set bits.
            if (seen == index) return ByteArray(0) // entry with no sub-files
            seen++
        }
        return null
    }

    /** Locate [path] → (absolute file offset, size), or null if any component is missing. */
    private fun find(path: String): Pair<Long, Long>? {
        val d = dirs.littleEndian()
        val f = files.littleEndian()
        var dir = 0 // root directory record is at offset 0 of the directory table
        if (!fits(dirs, dir, 0x14)) return null
        // Leading and trailing slashes are ignored. An empty path becomes one empty component,
        // looked up as a file in the root.
        val parts = path.trim('/').split('/')
        for ((index, part) in parts.withIndex()) {
            if (index == parts.lastIndex) {
                // Leaf: walk dir.firstFile's singly-linked file list.
                var file = d.getInt(dir + 0x0c)
                var steps = 0
                while (file != NONE) {
                    // A looping sibling chain would never reach NONE; a walk can't take more steps
                    // than the table has bytes, so this cap ends it.
                    if (!fits(files, file, 0x1c) || ++steps > files.size) return null
                    if (name(files, file, 0x1c) == part) {
                        val offset = data + f.getLong(file + 0x8)
                        val size = f.getLong(file + 0x10)
                        if (offset < 0 || size < 0 || offset > raf.length() - size) return null
                        return offset to size
                    }
                    file = f.getInt(file + 0x4)
                }
                return null
            } else {
                // Interior: walk dir.firstSubdir's sibling chain looking for the next component.
                var sub = d.getInt(dir + 0x08)
                var steps = 0
                while (sub != NONE) {
                    if (!fits(dirs, sub, 0x14) || ++steps > dirs.size) return null
                    if (name(dirs, sub, 0x14) == part) break
                    sub = d.getInt(sub + 0x4)
                }
                if (sub == NONE) return null
                dir = sub
            }
        }
        return null
    }

    override fun close() = raf.close()

    private companion object {
        const val MEDIA_UNIT = 0x200L
        const val NONE = -1
    }
}
