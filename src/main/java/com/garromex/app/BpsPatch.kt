package com.garromex.app

import com.garromex.app.companion.data.crc32 as hashCrc32

/**
 * A BPS patch, parsed from its bytes and applied to a source held in memory.
 *
 * `sourceRead` copies from the same offset it writes to in the output, and
 * `targetCopy` re-copies bytes the decoder itself just wrote, so the target
 * size cap guards memory but not the amount of work a patch can ask for.
 */
class BpsPatch private constructor(
    private val bytes: ByteArray,
    val sourceSize: Long,
    val targetSize: Long,
    val metadata: String,
    /** Where the action stream starts, after the header and metadata. */
    private val actionsStart: Int,
    val sourceCrc: Long,
    val targetCrc: Long,
) {
    /**
     * [source] must be the game the patch was made for; its size and CRC are
     * checked before anything is written. The result is capped at [MAX_BYTES].
     */
    fun apply(source: ByteArray, onProgress: (Float) -> Unit = {}): ByteArray {
        // The size is compared first, so a wrong-sized file is rejected without hashing it.
        if (source.size.toLong() != sourceSize || crc32(source, source.size) != sourceCrc) {
            throw Error(Reason.WRONG_SOURCE)
        }
        // This is checked before allocating. Under the cap toInt cannot wrap.
        if (targetSize > MAX_BYTES) throw Error(Reason.TOO_BIG)
        val target = ByteArray(targetSize.toInt())

        val actionsEnd = bytes.size - FOOTER // before the three CRCs
        val c = Cursor(bytes, actionsStart, actionsEnd)
        var out = 0
        var srcRel = 0L
        var tgtRel = 0L
        // Report progress about a hundred times at most.
        val step = maxOf(1, target.size / 100)
        var nextReport = step

        while (c.at < actionsEnd) {
            val data = c.number()
            // count is always at least 1, so every action moves out forward. For example, data 9
            // gives count 3 in mode 1.
            val count = (data shr 2) + 1
            if (out + count > target.size) throw Error(Reason.DAMAGED)
            val length = count.toInt()
            when ((data and 3).toInt()) {
                SOURCE_READ -> {
                    if (out + length > source.size) throw Error(Reason.DAMAGED)
                    source.copyInto(target, out, out, out + length)
                }
                TARGET_READ -> {
                    if (c.at + length > actionsEnd) throw Error(Reason.DAMAGED)
                    bytes.copyInto(target, out, c.at, c.at + length)
                    c.at += length
                }
                SOURCE_COPY -> {
                    val rel = c.number()
                    // The low bit is the sign and the rest is the magnitude, so 5 means -2 and 4
                    // means +2. The offset is relative to where the last copy of this kind ended.
                    srcRel += if (rel and 1L != 0L) -(rel shr 1) else rel shr 1
                    if (srcRel < 0L || srcRel + length > source.size) throw Error(Reason.DAMAGED)
                    val at = srcRel.toInt()
                    source.copyInto(target, out, at, at + length)
                    srcRel += length
                }
                else -> { // TARGET_COPY — byte at a time, it overlaps its own output
                    val rel = c.number()
                    tgtRel += if (rel and 1L != 0L) -(rel shr 1) else rel shr 1
                    // Only the start has to be already written. The run may reach into bytes this
                    // same action writes.
                    if (tgtRel < 0L || tgtRel >= out) throw Error(Reason.DAMAGED)
                    var p = tgtRel.toInt()
                    // Reading from tgtRel = out - 1 repeats one byte length times. That is why the
                    // copy must go forward a byte at a time.
                    for (i in 0 until length) { target[out + i] = target[p]; p++ }
                    tgtRel += length
                }
            }
            out += length
            if (out >= nextReport) {
                nextReport = out + step
                onProgress(out.toFloat() / target.size)
            }
        }

        // The out check catches a patch that ends early, which would leave a zero tail.
        if (out != target.size || crc32(target, target.size) != targetCrc) {
            throw Error(Reason.BAD_RESULT)
        }
        onProgress(1f)
        return target
    }

    private class Cursor(val bytes: ByteArray, var at: Int, val end: Int) {
        /** BPS's variable-length integer — base 128, lowest group first, with an offset added per continuation byte. */
        fun number(): Long {
            var value = 0L
            var shift = 1L
            while (true) {
                if (at >= end) throw Error(Reason.DAMAGED)
                val b = bytes[at++].toInt() and 0xff
                value += (b and 0x7f) * shift
                if (value < 0L) throw Error(Reason.DAMAGED) // ran off the long — nonsense anyway
                // In BPS a set high bit marks the last byte. For example, 00 80 decodes to 128.
                if (b and 0x80 != 0) break
                shift = shift shl 7
                value += shift
                if (shift > (1L shl 56)) throw Error(Reason.DAMAGED)
            }
            return value
        }
    }

    class Error(val reason: Reason) : Exception(reason.name)
    enum class Reason { NOT_BPS, DAMAGED, WRONG_SOURCE, TOO_BIG, BAD_RESULT }

    companion object {
        const val MAX_BYTES = 128L * 1024 * 1024
        private const val FOOTER = 12
        private const val SOURCE_READ = 0
        private const val TARGET_READ = 1
        private const val SOURCE_COPY = 2

        fun looksLikeBps(head: ByteArray) =
            head.size >= 4 && head[0] == 'B'.code.toByte() && head[1] == 'P'.code.toByte() &&
                head[2] == 'S'.code.toByte() && head[3] == '1'.code.toByte()

        fun parse(bytes: ByteArray): BpsPatch {
            if (!looksLikeBps(bytes)) throw Error(Reason.NOT_BPS)
            // 19 is 4 magic bytes, three one-byte numbers and the 12-byte footer.
            if (bytes.size < 19) throw Error(Reason.DAMAGED) // magic, three header numbers, footer

            // The last four bytes are the CRC of everything before them.
            val patchCrc = u32(bytes, bytes.size - 4)
            if (crc32(bytes, bytes.size - 4) != patchCrc) throw Error(Reason.DAMAGED)

            val c = Cursor(bytes, 4, bytes.size - FOOTER)
            val sourceSize = c.number()
            val targetSize = c.number()
            val metaLength = c.number()
            // This is compared as a Long before toInt, so a huge length is rejected rather than
            // wrapped.
            if (metaLength > bytes.size - FOOTER - c.at) throw Error(Reason.DAMAGED)
            val metadata = bytes.decodeToString(c.at, c.at + metaLength.toInt(), false).trim()
            c.at += metaLength.toInt()

            return BpsPatch(
                bytes = bytes,
                sourceSize = sourceSize,
                targetSize = targetSize,
                metadata = metadata,
                actionsStart = c.at,
                sourceCrc = u32(bytes, bytes.size - 12),
                targetCrc = u32(bytes, bytes.size - 8),
            )
        }

        /** CRC-32 of the first [len] bytes of [b]. */
        fun crc32(b: ByteArray, len: Int): Long = hashCrc32(b, len = len)

        /**
         * The CRCs are stored little-endian.
         */
        private fun u32(b: ByteArray, i: Int): Long =
            (b[i].toLong() and 0xff) or
                ((b[i + 1].toLong() and 0xff) shl 8) or
                ((b[i + 2].toLong() and 0xff) shl 16) or
                ((b[i + 3].toLong() and 0xff) shl 24)
    }
}
