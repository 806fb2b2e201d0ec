package com.garromex.app.companion.data

/**
 * Finds every offset in a ROM where a [LookFingerprint] blob decodes with a matching CRC.
 * Positions are prefiltered by a bitmap of the blobs' pre keys and then by a lookup of their head.
 */
object Fingerprints {
    fun find(rom: ByteArray, blobs: Collection<LookFingerprint>): Map<LookFingerprint, List<Int>> {
        val heads = blobs.groupBy { it.head }
        // One bit per pre key: positions whose pre key no blob has are rejected with a single shift.
        val bitmap = LongArray(1024) { 0L }
        for (blob in blobs) bitmap[blob.pre ushr 6] = bitmap[blob.pre ushr 6] or (1L shl blob.pre)
        val rom16 = LittleEndianBytes(rom)
        val found = HashMap<LookFingerprint, MutableList<Int>>()
        if (rom.size >= 16) {
            // Preshifted so the first loop step's ushr 8 and the OR of rom[7] leave exactly bytes
            // 0 to 7. Afterwards key always holds bytes p to p+7.
            var key = rom16.getLong(0) shl 8
            // Positions in the last 15 bytes are never tried.
            for (p in 0..rom.size - 16) {
                key = (key ushr 8) or ((rom[p + 7].toLong() and 0xFF) shl 56)
                val preKey = RomArt.pre(key)
                if (bitmap[preKey ushr 6] and (1L shl preKey) == 0L) continue
                val hits = heads[RomArt.head(rom16, p)] ?: continue
                for (blob in hits) {
                    val off = p - blob.headOff
                    // A head near the ROM start can put the blob's start before offset 0.
                    if (off < 0) continue
                    if (found[blob]?.contains(off) == true) continue   // already found at this offset
                    if (decode(rom, off, blob) != null) found.getOrPut(blob) { mutableListOf() }.add(off)
                }
            }
        }
        return found
    }

    /** The blob's `size` bytes at `off`, decompressed first when the blob is SMOL or LZ77, or null unless their CRC matches. */
    fun decode(rom: ByteArray, off: Int, blob: LookFingerprint): ByteArray? {
        if (off < 0 || off >= rom.size) return null
        val whole = try {
            when {
                // SMOL input is capped at 64 KiB after off. Output shorter than size fails, and
                // longer output is cut to size.
                blob.smol -> Smol.decompressAny(rom.copyOfRange(off, minOf(rom.size, 65536 + off))).let { if (it.size < blob.size) null else it.copyOf(blob.size) }
                blob.lz -> RomArt.lz77(rom, off, blob.size)
                else -> if (off + blob.size > rom.size) null else rom.copyOfRange(off, off + blob.size)
            }
        } catch (_: RuntimeException) { null }   // a malformed candidate simply does not match
        if (whole == null) return null
        if (crc32(whole) != blob.crc) return null
        return whole
    }
}
