package com.garromex.app.companion.data.save

import com.garromex.app.companion.i18n.tr

class Gen4SaveFile private constructor(
    /** the whole 512 KiB image */
    val raw: ByteArray,
    val layout: Gen4Layout,
    /** which of the two halves holds the active general block */
    val half: Int,
    /** the active half of the PC storage */
    val pcHalf: Int,
    /** game counter shared by the blocks */
    val counter: Long,
    /** general block's own counter on Diamond/Pearl/Platinum, the shared one for HGSS */
    private val generalCount: Long,
    /** PC block's own counter on Diamond/Pearl/Platinum, the shared one for HGSS */
    private val pcCount: Long,
    /** blocks signature — read from the footer for HGSS, SIGNATURE for Diamond/Pearl/Platinum */
    private val magic: Long,
    /** general block copied from the active half */
    val general: ByteArray,
    /** PC block copied from its active half */
    val pc: ByteArray,
) {
    /**
     * Builds the bytes for the other half: the new blocks, an advanced counter and a recomputed
     * checksum. Checks that reading the image back returns what was written and that the rest of the
     * image is untouched — otherwise throws.
     */
    fun withBlocks(general: ByteArray, pc: ByteArray): ByteArray {
        // Footer offsets come from the block size, so a block of any other size would put the
        // footer in the wrong place.
        require(general.size == layout.generalSize)
        require(pc.size == layout.pcSize)
        val out = raw.copyOf()
        // The new blocks go to the half that is not active, so the old copy stays intact; the
        // higher counter then makes the written half the one that is read.
        val destGeneral = if (half == 0) HALF else 0
        val destPc = layout.pcOff + if (pcHalf == 0) HALF else 0
        // Counters are 32 bits and wrap, so 0xFFFFFFFF + 1 gives 0, which compare treats as newer.
        val newCounter = (counter + 1) and 0xFFFFFFFFL
        val g = general.copyOf()
        val p = pc.copyOf()
        // mark every box as modified when the layout has such flags
        if (layout.modifiedFlags >= 0) putU32(p, layout.modifiedFlags, layout.allBoxesModified)
        // Footers are written after the modified flags so that the CRC covers them.
        if (!layout.sinnohSave) {
            // Slot IDs 0 and 1 must match the IDs hgssCheck expects for the general and PC blocks.
            hgssFooter(g, newCounter, 0)
            hgssFooter(p, newCounter, 1)
        } else {
            // Each block counter also advances by one, with the same 32-bit wrap.
            ptFooter(g, newCounter, (generalCount + 1) and 0xFFFFFFFFL, 0)
            ptFooter(p, newCounter, (pcCount + 1) and 0xFFFFFFFFL, 1)
        }
        g.copyInto(out, destGeneral)
        p.copyInto(out, destPc)
        // read the result back before handing it out
        val readBack = (parse(out) as? Parsed.Ok)?.save
            ?: error("the written save doesn't read back")
        // Both half indices must flip, which shows the new copy outranks the old one on reading.
        check(
            readBack.layout == layout && readBack.half == 1 - half && readBack.pcHalf == 1 - pcHalf &&
            readBack.counter == newCounter &&
            readBack.general.contentEquals(g) && readBack.pc.contentEquals(p)
        ) { "the written save doesn't read back" }
        // make sure nothing outside the written blocks has changed
        for (i in out.indices) {
            // Only the two destination ranges may differ; everything else, including the old
            // active half, must equal the original.
            if (i in destGeneral until destGeneral + layout.generalSize) continue
            if (i in destPc until destPc + layout.pcSize) continue
            check(out[i] == raw[i]) { "byte $i changed outside the blocks" }
        }
        return out
    }

    /** HGSS footer: counter + block size + signature + slot number + CRC16 */
    private fun hgssFooter(block: ByteArray, count: Long, slot: Int) {
        val f = block.size - HGSS_FOOTER
        putU32(block, f, count)
        putU32(block, f + 4, block.size.toLong())
        // Writes back the signature read from the source, so a save keeps whichever accepted value
        // it had.
        putU32(block, f + 8, magic)
        putU16(block, f + 12, slot)
        // The CRC covers only the bytes before the footer, so it doesn't depend on the footer
        // fields written above.
        putU16(block, f + 14, crc16(block, 0, block.size - HGSS_FOOTER))
    }

    /** Diamond/Pearl/Platinum footer: shared counter + block counter + size + signature + id + pad + CRC16 */
    private fun ptFooter(block: ByteArray, global: Long, count: Long, id: Int) {
        val f = block.size - PT_FOOTER
        putU32(block, f, global)
        putU32(block, f + 4, count)
        putU32(block, f + 8, block.size.toLong())
        putU32(block, f + 12, SIGNATURE)
        // One ID byte followed by a zero pad byte keeps the CRC at offset 18.
        block[f + 16] = id.toByte()
        block[f + 17] = 0
        putU16(block, f + 18, crc16(block, 0, block.size - PT_FOOTER))
    }

    sealed class Parsed {
        class Ok(val save: Gen4SaveFile) : Parsed()
        class Failed(val reason: String) : Parsed()
    }

    companion object {
        /**
         * Two halves of HALF bytes each.
         */
        const val SIZE = 0x80000                    // 512 KiB

        const val HALF = 0x40000

        /* the offsets of the PC storage within a slot and their sizes */
        const val PC_OFF = 0xF700
        const val PC_SIZE = 0x12310
        const val GENERAL_SIZE = 0xF628

        const val PC_MODIFIED_FLAGS = 0x12004
        const val ALL_BOXES_MODIFIED = 0x3FFFFL

        /** The footer signature of the Diamond/Pearl/Platinum blocks */
        const val SIGNATURE = 0x20060623L

        private const val HGSS_FOOTER = 16
        private const val PT_FOOTER = 20

        /* signatures accepted in HGSS-style footers */
        val MAGICS = setOf(SIGNATURE, 0x20070903L)

        /** Counters are 32 bits and wrap around, so 0xFFFFFFFF counts as older than 0. */
        private fun compare(a: Long, b: Long): Int {
            // 0xFFFFFFFF against 0 ranks 0 as newer, because 0 is what follows the wrap.
            if (a == 0xFFFFFFFFL && b == 0L) return -1 // b just rolled over to 0
            if (a == 0L && b == 0xFFFFFFFFL) return 1
            return a.compareTo(b).coerceIn(-1, 1)
        }

        fun parse(bytes: ByteArray): Parsed {
            // Shorter images are rejected; longer ones pass and are kept whole in raw.
            if (bytes.size < SIZE) return Parsed.Failed(tr("This isn't a Diamond, Pearl, HeartGold, SoulSilver or Platinum save"))
            // HGSS-style layouts are tried first, then the Sinnoh ones
            parseHgss(bytes, Gen4Layout.HGSS)?.let { return it }
            parseHgss(bytes, Gen4Layout.HEARTFELT)?.let { return it }
            parseHgss(bytes, Gen4Layout.ORIGIN)?.let { return it }
            parseSinnoh(bytes, Gen4Layout.PLATINUM)?.let { return it }
            parseSinnoh(bytes, Gen4Layout.DP)?.let { return it }
            return Parsed.Failed(tr("This isn't a Diamond, Pearl, HeartGold, SoulSilver or Platinum save, or it's damaged"))
        }

        /** HGSS: the block is valid if the footer size, the signature, the *slot ID* and the CRC16 match; also returns the *counter* and the *signature* */
        private fun hgssCheck(bytes: ByteArray, off: Int, size: Int, id: Int): HgssCheck {
            val f = off + size - HGSS_FOOTER
            val count = u32(bytes, f)
            val magic = u32(bytes, f + 8)
            val valid = u32(bytes, f + 4) == size.toLong() &&
                magic in MAGICS &&
                u16(bytes, f + 12) == id &&
                crc16(bytes, off, size - HGSS_FOOTER) == u16(bytes, f + 14)
            return HgssCheck(valid, count, magic)
        }

        private fun parseHgss(bytes: ByteArray, l: Gen4Layout): Parsed? {
            // Checks both halves; each entry holds the half index with its general and PC footer
            // results.
            val best = (0..1).map { h ->
                val off = h * HALF
                Triple(
                    h,
                    hgssCheck(bytes, off, l.generalSize, 0),
                    hgssCheck(bytes, off + l.pcOff, l.pcSize, 1),
                )
            }
                // the active half is the one in which both blocks are valid and come from the same save
                .filter { (_, g, p) -> g.valid && p.valid && g.count == p.count }
                .reduceOrNull { acc, t ->
                    if (compare(t.second.count, acc.second.count) > 0) t else acc
                } ?: return null

            val (h, g, p) = best
            val off = h * HALF
            return Parsed.Ok(
                Gen4SaveFile(
                    raw = bytes.copyOf(),
                    layout = l,
                    half = h,
                    pcHalf = h,
                    counter = g.count,
                    generalCount = g.count,
                    pcCount = g.count,
                    magic = g.magic,
                    general = bytes.copyOfRange(off, off + l.generalSize),
                    pc = bytes.copyOfRange(off + l.pcOff, off + l.pcOff + l.pcSize),
                )
            )
        }

        private fun sinnohCheck(bytes: ByteArray, off: Int, size: Int, id: Int): SinnohCheck {
            val f = off + size - PT_FOOTER
            val valid = u32(bytes, f + 8) == size.toLong() &&
                u32(bytes, f + 12) == SIGNATURE &&
                (bytes[f + 16].toInt() and 0xFF) == id &&
                crc16(bytes, off, size - PT_FOOTER) == u16(bytes, f + 18)
            // The shared counter sits at the start of the footer and the block's own counter after
            // it; both are returned even when the block is invalid.
            return SinnohCheck(valid, u32(bytes, f), u32(bytes, f + 4))
        }

        /**
         * Chooses the block of one type out of two slots: the valid and newer one.
         * The shared counter decides first, the block counter on a tie.
         * Returns 0 or 1, or null if neither slot holds a valid block.
         */
        private fun sinnohPick(a: SinnohCheck, b: SinnohCheck): Int? = when {
            // When both the shared counter and the block counter are equal, slot 0 is chosen.
            a.valid && b.valid ->
                if (compare(a.global, b.global) != 0) {
                    if (compare(a.global, b.global) > 0) 0 else 1
                } else if (compare(a.count, b.count) >= 0) 0 else 1
            a.valid -> 0
            b.valid -> 1
            else -> null
        }

        private fun parseSinnoh(bytes: ByteArray, l: Gen4Layout): Parsed? {
            val g = (0..1).map { h -> sinnohCheck(bytes, h * HALF, l.generalSize, 0) }
            val p = (0..1).map { h -> sinnohCheck(bytes, h * HALF + l.pcOff, l.pcSize, 1) }
            // The general and PC blocks are picked independently and may come from different
            // halves.
            val gh = sinnohPick(g[0], g[1]) ?: return null
            val ph = sinnohPick(p[0], p[1]) ?: return null
            // both chosen blocks must belong to the same save
            if (g[gh].global != p[ph].global) return null

            return Parsed.Ok(
                Gen4SaveFile(
                    raw = bytes.copyOf(),
                    layout = l,
                    half = gh,
                    pcHalf = ph,
                    counter = g[gh].global,
                    // the general block's own counter
                    generalCount = g[gh].count,
                    // the PC block's own counter
                    pcCount = p[ph].count,
                    magic = SIGNATURE,
                    general = bytes.copyOfRange(gh * HALF, gh * HALF + l.generalSize),
                    pc = bytes.copyOfRange(ph * HALF + l.pcOff, ph * HALF + l.pcOff + l.pcSize),
                )
            )
        }

        /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor */
        fun crc16(b: ByteArray, off: Int, len: Int): Int {
            // On the ASCII bytes "123456789" this gives 0x29B1; a zero length returns 0xFFFF.
            var crc = 0xFFFF
            for (i in off until off + len) {
                crc = crc xor ((b[i].toInt() and 0xFF) shl 8)
                repeat(8) {
                    crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) else (crc shl 1)
                    // The shift works on a full Int, so the mask keeps the value to 16 bits.
                    crc = crc and 0xFFFF
                }
            }
            return crc
        }
    }
}
