package com.garromex.app.companion.data

import okio.BufferedSource
import okio.Source
import okio.buffer

/**
 * Matches a modified ROM image against known dumps by hashing it with the
 * modified byte ranges zeroed.
 */
object RetailDumps {
    private const val CHUNK = 1 shl 20

    /**
     * @param size Exact byte length of the selected stream.
     * @param input Opens the stream to hash.
     * @return The retail ROM SHA-1, or null when the stream does not match a
     *   known dump for [code]/[rev].
     */
    fun matchStream(
        code: String?,
        rev: Int?,
        size: Long,
        input: () -> Source,
    ): String? {
        val dump = candidate(code, rev, size) ?: return null
        return input().buffer().use { source ->
            normalizedSha1(dump) { length -> source.readFully(length) }
        }?.takeIf { it == dump.sha1 }?.let { dump.retailSha1 }
    }

    /**
     * @param size Exact byte length of the selected file.
     * @param read Returns [length] bytes from [offset], fewer bytes only at EOF,
     *   or null when reading fails.
     * @return The retail ROM SHA-1, or null when the file does not match a
     *   known dump for [code]/[rev].
     */
    fun match(
        code: String?,
        rev: Int?,
        size: Long,
        read: (offset: Long, length: Int) -> ByteArray?,
    ): String? {
        val dump = candidate(code, rev, size) ?: return null
        var offset = 0L
        return normalizedSha1(dump) { length ->
            val nextOffset = offset
            read(nextOffset, length)?.takeIf { it.size == length }?.also { offset += length }
        }?.takeIf { it == dump.sha1 }?.let { dump.retailSha1 }
    }

    private fun candidate(code: String?, rev: Int?, size: Long): RetailDump? {
        val dump = RETAIL_DUMPS.firstOrNull { it.code == code && rev != null && it.rev == rev } ?: return null
        return dump.takeIf { size >= it.end.toLong() && size <= 16L * 1024 * 1024 }
    }

    private fun normalizedSha1(
        dump: RetailDump,
        next: (length: Int) -> ByteArray?,
    ): String? = maskedSha1(dump.end, dump.ranges, emptyList(), next)

    internal fun maskedSha1(
        end: Int,
        ranges: List<IntRange>,
        fold: List<IntRange>,
        next: (length: Int) -> ByteArray?,
    ): String? {
        val sha1 = Sha1()
        var offset = 0
        while (offset < end) {
            val length = minOf(CHUNK, end - offset)
            val bytes = next(length) ?: return null
            // Inside a fold range, byte values 213..238 are shifted down by 26.
            for (range in fold) {
                val from = maxOf(range.first, offset) - offset
                val to = minOf(range.last + 1, offset + length) - offset
                for (index in from until to) {
                    val value = bytes[index].toInt() and 0xFF
                    if (value in 213 until 239) bytes[index] = (value - 26).toByte()
                }
            }
            for (range in ranges) {
                val from = maxOf(range.first, offset) - offset
                val to = minOf(range.last + 1, offset + length) - offset
                if (from < to) bytes.fill(0, from, to)
            }
            sha1.update(bytes)
            offset += length
        }
        return sha1.digest().hex()
    }

    internal fun BufferedSource.readFully(length: Int): ByteArray? =
        length.toLong().let { if (request(it)) readByteArray(it) else null }
}
