package com.garromex.app

import okio.FileSystem
import okio.HashingSink
import okio.Path
import okio.Path.Companion.toPath
import okio.blackholeSink
import okio.buffer
import kotlin.math.max
import kotlin.math.min

object FlacWriter {
    const val BLOCK = 4096
    private const val STREAMINFO_SIZE = 34

    // one seek point for every twelfth frame.
    private const val SEEK_EVERY = 12
    /**
     * each point is a 64-bit sample number, a 64-bit byte offset and a 16-bit sample count, 18
     * bytes in all.
     */
    private const val SEEK_POINT_SIZE = 4 + 4 + 8 + 2

    // writes interleaved 16-bit stereo pcm as a flac at the given rate; offset and length are
    // in shorts. the file is built under a temp name and then moved into place.
    fun write(file: Path, pcm: ShortArray, len: Int, sampleRate: Int, from: Int = 0) {
        // len counts shorts, two per stereo frame, so an odd len drops the last short.
        val frames = len / 2
        // rounds up, so the last block may be short, e.g. 10000 frames give 3 blocks with 1808 in
        // the last.
        val blocks = (frames + BLOCK - 1) / BLOCK
        // e.g. 12 blocks need 1 point and 13 blocks need 2.
        val seekPoints = (blocks + SEEK_EVERY - 1) / SEEK_EVERY
        // "fLaC", then a 4-byte block header and 34 bytes of streaminfo. a seek table adds its own
        // 4-byte block header plus 18 bytes per point.
        val headerLen = 4 + 4 + STREAMINFO_SIZE + if (seekPoints > 0) 4 + SEEK_POINT_SIZE * seekPoints else 0

        val parent = file.parent ?: ".".toPath()
        val tmp = parent.resolve("${file.name}.tmp")
        val md5 = HashingSink.md5(blackholeSink())
        val md5Sink = md5.buffer()
        val fs = FileSystem.SYSTEM
        val seekStarts = LongArray(blocks)
        val enc = FrameEncoder(sampleRate)

        try {
            // the header's numbers all want to be right at the front, but they're not known
            // until the frames are. so the frames first, into the same file, then the
            // header it skipped over.
            fs.openReadWrite(tmp).use { out ->
                out.resize(0)  // start from an empty file
                // extremes over the frames as they come, the header wants them before it knows
                var minFrame = 0
                var maxFrame = 0
                out.sink(headerLen.toLong()).buffer().use { frameOut ->
                    var bytes = 0L
                    for (f in 0 until blocks) {
                        val n = enc.encode(pcm, from + f * BLOCK * 2,
                            min(BLOCK, frames - f * BLOCK), f, md5Sink)
                        frameOut.write(enc.out.buf, 0, n)
                        // offsets are counted from the first frame, not from the start of the
                        // file.
                        seekStarts[f] = bytes
                        bytes += n
                        minFrame = if (f == 0) n else min(minFrame, n)
                        maxFrame = max(maxFrame, n)
                    }
                }

                val h = BitWriter(headerLen)
                h.write(0x664C6143, 32) // "fLaC"
                // streaminfo is the last block only when there's no seek table, e.g. when there
                // are no frames.
                h.write(if (seekPoints > 0) 0 else 1, 1) // last metadata block
                h.write(0, 7)           // header type 0: streaminfo
                h.write(STREAMINFO_SIZE, 24)
                h.write(BLOCK, 16)      // min block size
                h.write(BLOCK, 16)      // max block size
                h.write(minFrame, 24)
                h.write(maxFrame, 24)
                h.write(sampleRate, 20)
                h.write(1, 3)    // channels, minus one
                h.write(15, 5) // bits per sample, minus one
                // total samples is a 36-bit field: the top 4 bits, then the low 32.
                h.write((frames.toLong() ushr 32).toInt(), 4)
                h.write(frames.toInt(), 32)
                // the buffered sink has to be flushed so every sample reaches the hash.
                md5Sink.flush()
                for (b in md5.hash.toByteArray()) h.write(b.toInt() and 0xFF, 8)
                if (seekPoints > 0) {
                    h.write(1, 1)       // last metadata block
                    h.write(3, 7)       // header type 3: seek table
                    h.write(SEEK_POINT_SIZE * seekPoints, 24)
                    for (p in 0 until seekPoints) {
                        val f = p * SEEK_EVERY
                        val sampleNumber = f.toLong() * BLOCK
                        h.write((sampleNumber ushr 32).toInt(), 32)
                        h.write(sampleNumber.toInt(), 32)
                        h.write((seekStarts[f] ushr 32).toInt(), 32)
                        h.write(seekStarts[f].toInt(), 32)
                        h.write(min(BLOCK, frames - p * SEEK_EVERY * BLOCK), 16) // that seek point's own block size
                    }
                }
                // the header has to fill exactly the gap left in front of the frames.
                check(h.pos == headerLen)
                out.write(0, h.buf, 0, headerLen)
            }
            fs.atomicMove(tmp, file)
        } finally {
            runCatching { fs.delete(tmp) }
        }
    }
}
