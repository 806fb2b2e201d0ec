package com.garromex.app

/** IPS patch: records of literal bytes at an offset, or RLE runs where [Record.data] is null
 *  ([Record.runLength] copies of [Record.runValue]). An optional 3-byte value after the EOF
 *  marker sets the output size. Output is capped at 128 MiB, checked before allocating. */
internal class IpsPatch private constructor(
    private val records: List<Record>,
    private val truncate: Int?,
) {
    private class Record(val offset: Int, val data: ByteArray?, val runLength: Int, val runValue: Byte)

    companion object {
        fun looksLikeIps(head: ByteArray): Boolean =
            head.size >= 5 && head.copyOfRange(0, 5).decodeToString() == "PATCH"

        fun parse(bytes: ByteArray): IpsPatch {
            // IPS failures reuse BpsPatch's error type and reasons.
            if (!looksLikeIps(bytes)) throw BpsPatch.Error(BpsPatch.Reason.NOT_BPS)

            var i = 5
            fun u16(): Int {
                if (i + 2 > bytes.size) throw BpsPatch.Error(BpsPatch.Reason.DAMAGED)
                // Big-endian, e.g. bytes 0x01 0x02 read as 258; u24 reads three bytes the same
                // way.
                return ((bytes[i].toInt() and 0xFF) shl 8 or (bytes[i + 1].toInt() and 0xFF)).also { i += 2 }
            }
            fun u24(): Int {
                if (i + 3 > bytes.size) throw BpsPatch.Error(BpsPatch.Reason.DAMAGED)
                return ((bytes[i].toInt() and 0xFF) shl 16 or ((bytes[i + 1].toInt() and 0xFF) shl 8) or (bytes[i + 2].toInt() and 0xFF))
                    .also { i += 3 }
            }

            val records = ArrayList<Record>()
            var truncate: Int? = null
            // The loop ends only at the EOF marker; running out of bytes before it throws DAMAGED.
            while (true) {
                val offset = u24()
                // Any record offset whose bytes spell "EOF" is taken as the end, so no record can
                // start at 0x454F46.
                if (offset == 0x454F46) { // "EOF"; a 3-byte tail after it is the output size
                    // The size tail counts only when exactly 3 bytes remain; any other trailing
                    // bytes are ignored.
                    if (i + 3 == bytes.size) truncate = u24()
                    break
                }
                val size = u16()
                // A zero size marks an RLE record: a 2-byte run length, then one value byte.
                if (size == 0) {
                    val runLength = u16()
                    if (i >= bytes.size) throw BpsPatch.Error(BpsPatch.Reason.DAMAGED)
                    records += Record(offset, null, runLength, bytes[i++])
                } else {
                    if (i + size > bytes.size) throw BpsPatch.Error(BpsPatch.Reason.DAMAGED)
                    records += Record(offset, bytes.copyOfRange(i, i + size), 0, 0)
                    i += size
                }
            }
            return IpsPatch(records, truncate)
        }
    }

    /** The end of the furthest write any record makes. */
    val extent: Int = records.maxOfOrNull { it.offset + (it.data?.size ?: it.runLength) } ?: 0

    fun apply(source: ByteArray): ByteArray {
        // Without a size tail the output covers every write and never shrinks below the source;
        // with one it may cut the source.
        val targetSize = truncate ?: maxOf(source.size, extent)
        // 128 MiB, checked before copyOf allocates the buffer.
        if (targetSize > 134_217_728) throw BpsPatch.Error(BpsPatch.Reason.TOO_BIG)
        val target = source.copyOf(targetSize)
        // Records apply in file order, so a later record overwrites bytes an earlier one wrote.
        for (record in records) {
            when (val data = record.data) {
                // A record can start past a truncation point — clamp rather than let
                // copyInto throw on a negative count.
                null -> for (n in 0 until record.runLength)
                    if (record.offset + n < targetSize) target[record.offset + n] = record.runValue
                else -> {
                    // Writes are clipped at the output end, e.g. targetSize 100, offset 98, 5
                    // bytes copies 2; an offset past the end gives count ≤ 0 and skips.
                    val count = minOf(data.size, targetSize - record.offset)
                    if (count > 0) data.copyInto(target, record.offset, 0, count)
                }
            }
        }
        return target
    }
}
