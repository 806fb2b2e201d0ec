package com.garromex.app

import com.garromex.app.BpsPatch.Error
import com.garromex.app.BpsPatch.Reason
import com.garromex.app.companion.data.crc32

/**
 * UPS: the ancestor of BPS. Applying one is the same chore as applying a
 * .bps: verify the source, replay the records, verify the result.
 *
 * Same closed set of reasons as [BpsPatch]'s, so the screen has one
 * explanation to put next to either.
 */
class UpsPatch private constructor(
    private val bytes: ByteArray,
    val sourceSize: Long,
    val targetSize: Long,
    /** First record; the footer begins where they end. */
    private val recordsStart: Int,
    val sourceCrc: Long,
    val targetCrc: Long,
) {

    /**
     * Returns the patched ROM, or throws [BpsPatch.Error] naming why not.
     *
     * Each record skips ahead from where the previous one ended and XORs its
     * bytes into the result, so the result begins as a copy of the source
     * resized to the target. A change past the end of the target is damage.
     */
    fun apply(source: ByteArray): ByteArray {
        // Size and CRC must both match before any output is built.
        if (source.size.toLong() != sourceSize || crc32(source) != sourceCrc) {
            throw Error(Reason.WRONG_SOURCE)
        }
        // 128 MiB
        if (targetSize > 134_217_728L) throw Error(Reason.TOO_BIG)

        // Pads with zeros when the target is longer and truncates when shorter. The cap above
        // keeps toInt exact.
        val target = source.copyOf(targetSize.toInt())
        val footer = bytes.size - FOOTER
        var pos = recordsStart
        var at = 0L

        records@ while (pos < footer) {
            val skip = number(bytes, pos, footer)
            // Skips count from one past the previous record's zero terminator (see at++ below).
            at += skip.first
            pos = skip.second
            // Each record spans bytes up to and including a zero XOR byte. A
            // span cut off by the footer is damage, not a record that ends early.
            while (pos < footer) {
                val xor = bytes[pos++].toInt() and 0xff
                // Past the target's end only the terminating zero is allowed. Any other byte would
                // land outside the result.
                if (at >= targetSize && xor != 0) throw Error(Reason.DAMAGED)
                if (xor == 0) {
                    at++
                    continue@records
                }
                target[at.toInt()] = (xor xor target[at.toInt()].toInt()).toByte()
                at++
            }
            // Reached only when the footer came before a zero terminator.
            throw Error(Reason.DAMAGED)
        }

        // Source, records and size can all look right and still produce the wrong ROM. This is the
        // final word.
        if (crc32(target) != targetCrc) throw Error(Reason.BAD_RESULT)
        return target
    }

    companion object {
        /** sourceCrc + targetCrc + this one's own, tried before trusting any of it. */
        private const val FOOTER = 12

        /**
         * The first four bytes, read as text, must be exactly "UPS1".
         */
        fun looksLikeUps(head: ByteArray): Boolean =
            head.size >= 4 && head.copyOfRange(0, 4).decodeToString() == "UPS1"

        /**
         * Parses a complete .ups file. This checks the envelope, not the
         * source: the source is the caller's to find.
         */
        fun parse(bytes: ByteArray): UpsPatch {
            // Shares the BPS reason set, so this is the "not a patch we know" answer.
            if (!looksLikeUps(bytes)) throw Error(Reason.NOT_BPS)
            // Magic, footer and at least one byte for each of the two sizes.
            if (bytes.size < 4 + FOOTER + 2) throw Error(Reason.DAMAGED)

            // The patch's own CRC covers every byte but its last four. It is checked before any
            // size is trusted.
            if (crc32(bytes, len = bytes.size - 4) != readU32(bytes, bytes.size - 4)) {
                throw Error(Reason.DAMAGED)
            }

            var pos = 4
            // Sizes are read only up to the footer and never run into the CRCs.
            val end = bytes.size - FOOTER
            val source = number(bytes, pos, end).also { pos = it.second }
            val target = number(bytes, pos, end).also { pos = it.second }

            return UpsPatch(
                bytes = bytes,
                sourceSize = source.first,
                targetSize = target.first,
                recordsStart = pos,
                sourceCrc = readU32(bytes, end),
                targetCrc = readU32(bytes, end + 4),
            )
        }

        /** UPS numbers are little-endian base-128, the same wire as BPS's. */
        private fun number(bytes: ByteArray, from: Int, end: Int): Pair<Long, Int> {
            // Adding shift after each non-final byte gives every value exactly one encoding:
            // [0x81] = 1, [0xFF] = 127, [0x00, 0x80] = 128.
            var shift = 1L
            var value = 0L
            var pos = from
            while (pos < end) {
                val byte = bytes[pos++].toInt() and 0xff
                value += (byte and 0x7f) * shift
                // A sum that wrapped negative means the number overran Long.
                if (value < 0) throw Error(Reason.DAMAGED)
                if (byte and 0x80 != 0) return value to pos
                shift = shift shl 7
                value += shift
                // Caps the length at about nine bytes, before shifting would leave the range of
                // Long.
                if (shift > 1L shl 56) throw Error(Reason.DAMAGED)
            }
            throw Error(Reason.DAMAGED)
        }

        /**
         * Read as a Long so the comparison with crc32's Long never meets a sign bit.
         */
        private fun readU32(b: ByteArray, i: Int): Long =
            (b[i].toLong() and 0xff) or
                ((b[i + 1].toLong() and 0xff) shl 8) or
                ((b[i + 2].toLong() and 0xff) shl 16) or
                ((b[i + 3].toLong() and 0xff) shl 24)
    }
}
