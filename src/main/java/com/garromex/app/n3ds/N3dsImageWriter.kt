/*
 * Rebuilds an image file by laying out a logo, a plain region, an ExeFS built from named blobs and
 * a RomFS whose file data is streamed from caller callbacks, then patching copies of the base
 * image's headers. write first computes every region offset, then writes the payloads at ncchAt
 * plus those offsets. RomFS bytes pass through HashedSink, which fills the lowest hash level as
 * they go, and hashes then derives the two upper levels. Headers are written last because they
 * need those sizes and hashes. For each file, Parts.romSize must match the bytes that romData
 * writes, or write throws.
 */
package com.garromex.app.n3ds

import com.garromex.app.n3ds.N3dsImage.Companion.put32
import com.garromex.app.n3ds.N3dsImage.Companion.put64
import com.garromex.app.n3ds.N3dsImage.Companion.roundUp
import com.garromex.app.n3ds.N3dsImage.Companion.sha256
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/** Rebuilds a 3DS image from [N3dsImage] with the NCCH parts replaced. */
class N3dsImageWriter(private val base: N3dsImage) {
    /**
     * Inputs for one rebuild: romSize is called once per base RomFS file in the layout pass, and
     * romData once per file in the streaming pass, in the same order.
     */
    class Parts(
        val titleId: Long,
        val exheader: ByteArray,
        val logo: ByteArray,
        val plain: ByteArray,
        val exe: List<Pair<String, ByteArray>>,
        val romSize: (N3dsImage.RomFile) -> Long,
        val romData: (N3dsImage.RomFile, OutputStream) -> Unit
    )
    /**
     * Stores a region as two 32-bit counts of 512-byte units, the offset (zero when the region is
     * empty) and the size rounded up; offset 0x1000 with size 700 gives 8 and 2.
     */
    private fun region(n: ByteArray, at: Int, off: Long, size: Long) {
        put32(n, at, if (size == 0L) 0 else off / 512L)
        put32(n, at + 4, roundUp(size, 512L) / 512L)
    }

    fun write(out: File, parts: Parts, onProgress: (Float) -> Unit = {}) {
        if (parts.exheader.size != 0x800) throw IOException("extended header size")
        RandomAccessFile(out, "rw").use { raf ->
            raf.setLength(0)
            val ncchAt = base.ncchAt
            // Offsets are relative to ncchAt: the 0x200 header plus the 0x800 extended header put
            // the logo at 0xA00, each later region starts 512-aligned after the previous one, and
            // RomFS is aligned to 4096.
            val logoOff = roundUp(0x200L + parts.exheader.size, 512L)
            val plainOff = logoOff + roundUp(parts.logo.size.toLong(), 512L)
            val exeOff = plainOff + roundUp(parts.plain.size.toLong(), 512L)
            val exefs = exefs(parts.exe)
            val romOff = roundUp(exeOff + exefs.size, BLOCK)
            raf.seek(ncchAt + logoOff); raf.write(parts.logo)
            raf.seek(ncchAt + plainOff); raf.write(parts.plain)
            raf.seek(ncchAt + exeOff); raf.write(exefs)
            // Copy the RomFS tables and patch each file's data offset and size.
            val table = base.romTables.copyOf()
            val sizes = HashMap<N3dsImage.RomFile, Long>()
            var off = 0L
            // Each file's data starts at the running offset aligned to 16, so sizes 5 and 20 get
            // offsets 0 and 16, and filesSize becomes 36.
            for (file in base.romFiles) {
                val size = parts.romSize(file); sizes[file] = size
                off = roundUp(off, 16); put64(table, file.meta + 8, off); put64(table, file.meta + 16, size); off += size
            }
            val filesSize = off
            val romEnd = table.size + filesSize
            // Hash tree sizing, for example with romEnd 10000: logical 12288 gives 3 blocks, dlen
            // 96, lvl1 32, l3len 32 and hoff 128; dataStart is then 4096, lvl1Start 16384,
            // lvl2Start 20480 and end 24576.
            val logical = roundUp(romEnd, BLOCK); val blocks = logical / BLOCK
            val dlen = blocks * HASH; val lvl1 = roundUp(dlen, BLOCK) / BLOCK * HASH
            val l3len = roundUp(lvl1, BLOCK) / BLOCK * HASH; val hoff = 96 + l3len
            val dataStart = roundUp(hoff, BLOCK); val lvl1Start = dataStart + roundUp(logical, BLOCK)
            val lvl2Start = lvl1Start + roundUp(lvl1, BLOCK); val end = lvl2Start + roundUp(dlen, BLOCK)
            // h2 holds one 32-byte hash per 4096-byte logical block; finish checks that exactly
            // that many blocks were hashed.
            val h2 = ByteArray(dlen.toInt())
            val sink = HashedSink(raf, h2)
            raf.seek(ncchAt + romOff + dataStart); sink.write(table)
            off = 0L
            for (file in base.romFiles) {
                val size = sizes.getValue(file)
                // Inserts the zero bytes between files, so the stream position equals the table
                // size plus the aligned offset from the layout pass.
                sink.pad(table.size.toLong() + roundUp(off, 16)); off = roundUp(off, 16)
                val before = sink.count; parts.romData(file, sink)
                // A size differing from romSize would shift every later offset already stored in
                // the table.
                if (sink.count - before != size) throw IOException("${file.path}: ${sink.count - before} bytes for $size")
                off += size; onProgress(off.toFloat() / maxOf(1L, filesSize))
            }
            // h1 hashes h2 and h0 hashes h1, each in zero-padded 4096-byte blocks, so h0 has
            // exactly l3len bytes.
            sink.finish(); val h1 = hashes(h2); val h0 = hashes(h1)
            raf.seek(ncchAt + romOff + lvl1Start); raf.write(h1)
            raf.seek(ncchAt + romOff + lvl2Start); raf.write(h2)
            // 96 header bytes followed by the top-level hashes, rounded up to 512.
            val romHdr = ByteArray(roundUp(hoff, 512).toInt())
            "IVFC".toByteArray().copyInto(romHdr); put32(romHdr, 4, 0x10000); put32(romHdr, 8, l3len)
            // These are the logical level offsets stored in the header: level 1 at 0, level 2
            // after it and data after level 2, independent of where each level sits in the file.
            val lv2 = roundUp(lvl1, BLOCK); val lv3 = lv2 + roundUp(dlen, BLOCK)
            put64(romHdr, 12, 0); put64(romHdr, 20, lvl1); put32(romHdr, 28, 12)
            put64(romHdr, 36, lv2); put64(romHdr, 44, dlen); put32(romHdr, 52, 12)
            put64(romHdr, 60, lv3); put64(romHdr, 68, romEnd); put32(romHdr, 76, 12)
            put32(romHdr, 84, 92); h0.copyInto(romHdr, 96); raf.seek(ncchAt + romOff); raf.write(romHdr)

            val mediaEnd = ncchAt + romOff + end
            // The header hashes cover the logo, the first 0x400 bytes of the extended header, the
            // 0x200-byte ExeFS header and romHdr.
            val n = base.ncch.copyOf()
            put32(n, 260, roundUp(mediaEnd - ncchAt, 512L) / 512L); put64(n, 264, parts.titleId); put64(n, 280, parts.titleId)
            sha256(parts.logo).copyInto(n, 304); sha256(parts.exheader, 0, 0x400).copyInto(n, 352); put32(n, 384, 0x400)
            region(n, 400, plainOff, parts.plain.size.toLong()); region(n, 408, logoOff, parts.logo.size.toLong())
            region(n, 416, exeOff, exefs.size.toLong()); put32(n, 424, 1)
            region(n, 432, romOff, end); put32(n, 440, romHdr.size / 512L)
            sha256(exefs, 0, 0x200).copyInto(n, 448); sha256(romHdr).copyInto(n, 480)
            raf.seek(ncchAt); raf.write(n); raf.write(parts.exheader)
            // With an empty base.ncsd the length is set to the rounded NCCH size alone; otherwise
            // a patched copy of ncsd is written at offset 0 and the file ends after the NCCH.
            if (base.ncsd.size == 0) raf.setLength(roundUp(mediaEnd - ncchAt, 512L)) else {
                val s = base.ncsd.copyOf(); val mediaSize = roundUp(mediaEnd - ncchAt, 512L)
                put32(s, 260, (ncchAt + mediaSize) / 512L); put64(s, 264, parts.titleId)
                // Keep only the first partition and clear all others.
                for (i in 0 until 8) { put32(s, 0x120 + i * 8, if (i == 0) ncchAt / 512L else 0); put32(s, 0x124 + i * 8, if (i == 0) mediaSize / 512L else 0); put64(s, 0x190 + i * 8, if (i == 0) parts.titleId else 0); if (i != 0) { s[0x110 + i] = 0; s[0x118 + i] = 0 } }
                // Copies bytes 0x100 to 0x200 of the new NCCH header into the container copy, but
                // only when it is at least 0x1200 bytes long.
                if (s.size >= 0x1200) n.copyInto(s, 0x1100, 0x100, 0x200); raf.seek(0); raf.write(s); raf.setLength(ncchAt + mediaSize)
            }
        }
        onProgress(1f)
    }

    /**
     * Builds a 0x200-byte header holding up to 10 16-byte entries and hashes stored backwards from
     * its end, followed by the data at 512-aligned offsets; sizes 300 and 10 give offsets 0 and
     * 512, 1536 bytes in total.
     */
    private fun exefs(files: List<Pair<String, ByteArray>>): ByteArray {
        if (files.size > 10) throw IOException("too many ExeFS files")
        val offs = ArrayList<Long>(files.size); var cur = 0L
        for ((_, data) in files) { offs += cur; cur = roundUp(cur + data.size, 0x200) }
        val out = ByteArray(0x200 + cur.toInt())
        files.forEachIndexed { index, (name, data) ->
            val n = name.toByteArray(Charsets.US_ASCII)
            if (n.size > 8) throw IOException("ExeFS name $name")
            n.copyInto(out, index * 16); put32(out, index * 16 + 8, offs[index]); put32(out, index * 16 + 12, data.size.toLong())
            sha256(data).copyInto(out, 0x200 - (index + 1) * 32); data.copyInto(out, offs[index].toInt() + 0x200)
        }
        return out
    }

    private fun hashes(level: ByteArray): ByteArray {
        val blocks = roundUp(level.size.toLong(), BLOCK) / BLOCK; val result = ByteArray((blocks * HASH).toInt())
        val md = MessageDigest.getInstance("SHA-256"); val pad = ByteArray(4096)
        // A partial last block is hashed as if it were padded with zeros to 4096.
        for (i in 0 until blocks.toInt()) { val off = i * 4096; val n = minOf(4096, level.size - off); md.update(level, off, n); if (n < 4096) md.update(pad, 0, 4096 - n); md.digest(result, i * 32, 32) }
        return result
    }

    /** Writes RomFS data to the file while storing the SHA-256 hash of every 4 KiB block in [level2]. */
    private class HashedSink(private val raf: RandomAccessFile, private val level2: ByteArray) : OutputStream() {
        /**
         * 256 KiB is a multiple of 4096, so each flush triggered by a full buffer hashes only
         * whole blocks; only the flush in finish can end with a zero-padded partial block.
         */
        private val buffer = ByteArray(256 * 1024)
        private var filled = 0
        private var block = 0
        /**
         * Counts bytes accepted, including buffered ones, so write can check each file's length
         * right after romData returns.
         */
        var count = 0L
            private set
        private val md = MessageDigest.getInstance("SHA-256")
        private val one = ByteArray(1)

        override fun write(value: Int) { one[0] = value.toByte(); write(one, 0, 1) }

        override fun write(source: ByteArray, offset: Int, length: Int) {
            var pos = offset
            var left = length
            while (left > 0) {
                val room = minOf(left, buffer.size - filled)
                System.arraycopy(source, pos, buffer, filled, room)
                filled += room
                pos += room
                left -= room
                if (filled == buffer.size) flushBuffer()
            }
            count += length
        }

        /**
         * Only gaps of 0 to 16 bytes are accepted, matching the 16-byte alignment; a negative gap
         * means the previous file overran its position.
         */
        fun pad(target: Long) {
            val missing = (target - count).toInt()
            if (missing < 0 || missing > 16) throw IOException("RomFS gap $missing")
            if (missing == 0) return
            val zeros = ByteArray(missing)
            write(zeros, 0, zeros.size)
        }

        private fun flushBuffer() {
            var offset = 0
            while (offset < filled) {
                val room = minOf(4096, filled - offset)
                md.update(buffer, offset, room)
                if (room < 4096) md.update(ByteArray(4096 - room))
                md.digest(level2, block++ * 32, 32)
                offset += room
            }
            // Writes at the current position of raf, so the caller seeks once before the first
            // write and leaves raf alone until finish.
            raf.write(buffer, 0, filled)
            filled = 0
        }

        fun finish() {
            flushBuffer()
            // The number of blocks hashed must equal the size of level2 computed from romEnd.
            if (block * 32 != level2.size) throw IOException("RomFS hash count")
        }
    }

    private companion object {
        const val BLOCK = 4096L
        const val BLOCK_BITS = 12L
        const val HASH = 32
    }
}
