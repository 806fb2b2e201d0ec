package com.garromex.app

import java.io.IOException
import java.io.InputStream
import org.tukaani.xz.XZInputStream

/**
 * The lzma secondary decompressor (secondary id 2): one xz stream per
 * section, fed chunk by chunk. A short read counts as damage.
 */
class XdeltaLzma : XdeltaPatch.Secondary {
    /**
     * One feed and one xz stream per section, so section must be 0, 1 or 2.
     */
    private val feeds = Array(3) { Feed() }
    private val streams = arrayOfNulls<XZInputStream>(3)

    override fun unpack(section: Int, input: ByteArray, size: Int): ByteArray = try {
        feeds[section].give(input)
        // Made once per section and kept, so decoder state carries from chunk to chunk.
        val stream = streams[section] ?: XZInputStream(feeds[section]).also { streams[section] = it }
        val out = ByteArray(size)
        var at = 0
        while (at < size) {
            val got = stream.read(out, at, size - at)
            // Feed returns -1 once its bytes are used up, so needing more than this chunk holds
            // counts as damage.
            if (got <= 0) throw XdeltaPatch.Error(XdeltaPatch.Reason.DAMAGED)
            at += got
        }
        out
    } catch (e: IOException) {
        throw XdeltaPatch.Error(XdeltaPatch.Reason.DAMAGED)
    }

    /** A growable byte queue the xz decoder pulls from. */
    private class Feed : InputStream() {
        private var chunk = ByteArray(0)
        private var at = 0
        fun give(bytes: ByteArray) {
            // Unread bytes stay ahead of the new ones: 10 bytes read up to 7, then 5 given, leaves
            // 3+5=8 queued.
            chunk = if (at < chunk.size) chunk.copyOfRange(at, chunk.size) + bytes else bytes
            at = 0
        }
        override fun read(): Int =
            if (at < chunk.size) chunk[at++].toInt() and 0xFF else -1
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (at >= chunk.size) return -1
            val take = minOf(len, chunk.size - at)
            chunk.copyInto(b, off, at, at + take)
            at += take
            return take
        }
    }

    companion object {
        const val ID = 2

        /** The secondary decompressor for [patch]: null when it uses none; unsupported ids throw. */
        fun forPatch(patch: XdeltaPatch): XdeltaPatch.Secondary? = when (patch.secondary) {
            0 -> null
            2 -> XdeltaLzma()
            else -> throw XdeltaPatch.Error(XdeltaPatch.Reason.UNSUPPORTED)
        }
    }
}
