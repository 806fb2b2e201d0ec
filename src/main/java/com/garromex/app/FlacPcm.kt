/*
 * wavFor maps a clip to a playable file. Non-flac clips pass through, and a flac gets a cache name
 * built from its folder, name, size and mtime. On a miss, decode streams the first audio track
 * through MediaCodec into a .tmp file, writing pcm after a zeroed 44-byte gap and filling in the
 * header last. wavFor then renames the file and prunes. The wavs' mtimes serve as the recency
 * order that both the reuse path and the prune rely on.
 */
package com.garromex.app

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

// decodes a clip's .flac into a 16-bit stereo .wav in a temp folder. finished wavs are reused
// while they last, and only the newest few are kept.
object FlacPcm {
    /**
     * dequeue calls wait at most 10 ms, so the loop polls rather than blocks.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * also the minimum length for a cached wav to be reused.
     */
    private const val WAV_HEADER = 44
    private const val KEEP = 6

    fun wavFor(clip: File): File {
        if (!clip.name.endsWith(".flac")) return clip
        val dir = File(System.getProperty("java.io.tmpdir") ?: clip.parent, "ffmusic-pcm")
            .apply { mkdirs() }
        // size and date are in the name, so a clip redrawn in place gets a fresh wav
        val wav = File(
            dir,
            "${clip.parentFile?.name}-${clip.nameWithoutExtension}" +
                "-${clip.length()}-${clip.lastModified()}.wav",
        )
        // the .wav name only appears after a full decode and rename, so an existing one is taken
        // as finished.
        if (wav.isFile && wav.length() >= WAV_HEADER) {
            // make the one you want the last one to get chucked
            wav.setLastModified(System.currentTimeMillis())
            return wav
        }

        // decoding under .tmp means a failed decode never leaves a file the check above would
        // accept.
        val tmp = File(dir, "${wav.name}.tmp")
        decode(clip, tmp)
        check(tmp.renameTo(wav)) { "couldn't keep ${wav.name}" }

        // drop the oldest leftovers
        dir.listFiles()
            ?.filter { it.name.endsWith(".wav") }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(KEEP)
            ?.forEach { it.delete() }

        // the new wav was written last, so it heads the sort and survives the drop.
        return wav
    }

    private fun decode(flac: File, wav: File) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(flac.absolutePath)
            // throws NoSuchElementException when the file has no audio track.
            val track = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // the header hard-codes two channels, so anything else throws here.
            check(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
                "not a stereo clip"
            }
            // make it say s16 out the end
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // no surface, no crypto, flags 0: configured as a decoder.
            codec.configure(format, null, null, 0)
            codec.start()

            RandomAccessFile(wav, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(WAV_HEADER)) // the real header goes in last
                val info = MediaCodec.BufferInfo()
                // scratch copy buffer, grown to the largest output chunk and reused.
                var pcm = ByteArray(0)
                var inputDone = false
                // feeding and draining alternate; the only exit is an output buffer flagged end of
                // stream.
                while (true) {
                    if (!inputDone) {
                        val i = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (i >= 0) {
                            val buf = codec.getInputBuffer(i)!!
                            val n = extractor.readSampleData(buf, 0)
                            // a negative size means no samples are left, so an empty buffer
                            // carries the end-of-stream flag.
                            if (n < 0) {
                                codec.queueInputBuffer(i, 0, 0, 0, 
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // negative results (try later, format or buffers changed) are skipped and the
                    // loop goes on.
                    val i = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (i >= 0) {
                        if (info.size > 0) {
                            val buf = codec.getOutputBuffer(i)!!
                            buf.position(info.offset)
                            if (pcm.size < info.size) pcm = ByteArray(info.size)
                            buf.get(pcm, 0, info.size)
                            out.write(pcm, 0, info.size)
                        }
                        // every output buffer goes back to the codec, or it runs out of them.
                        codec.releaseOutputBuffer(i, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
                out.seek(0)
                // data size is everything after the gap; 10 s at 44100 Hz is 1,764,000 bytes.
                out.write(header(rate, out.length() - WAV_HEADER))
            }
        } finally {
            // stop can throw if setup failed before start; runCatching lets release and the
            // extractor cleanup still run.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            extractor.release()
        }
    }

    // 44-byte RIFF header for 16-bit stereo pcm; the sizes are 32-bit fields.
    private fun header(rate: Int, bytes: Long): ByteArray =
        ByteBuffer.allocate(WAV_HEADER).order(ByteOrder.LITTLE_ENDIAN).run {
            put("RIFF".toByteArray()); putInt((36 + bytes).toInt())
            put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16)
            putShort(1)                          // uncompressed
            putShort(2)                          // channels
            putInt(rate)
            // rate times 2 channels times 2 bytes, so 44100 gives 176400.
            putInt(rate * 4)                     // byte rate
            putShort(4)                          // block align
            putShort(16)                         // bits
            put("data".toByteArray()); putInt(bytes.toInt())
            // the puts fill all 44 bytes exactly, so the whole backing array is the header.
            array()
        }
}
