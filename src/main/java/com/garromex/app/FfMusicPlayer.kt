package com.garromex.app

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import okio.Path

/**
 * Plays a [SteadyMusicClip] through [AudioTrack] with sample-accurate intro → loop timing: each
 * FLAC is decoded to a WAV by [FlacPcm], and raw frames are streamed from RandomAccessFiles in one
 * long write loop.
 */
internal class FfMusicPlayer {

    // One streamer per clip.
    private var streamer: Streamer? = null
    private var current: Path? = null

    private val onVolume: () -> Unit = { streamer?.applyVolume() }

    init {
        GameVolume.addListener(onVolume)
    }

    fun setClip(clip: SteadyMusicClip?) {
        // Only the loop path is compared. A failed start leaves streamer null, so setting the same
        // clip again retries it.
        if (clip?.loop == current && (clip == null || streamer != null)) return
        stop()
        current = clip?.loop
        if (clip == null) return

        streamer = runCatching {
            Streamer(clip).also { it.start() }
        }.onFailure {
            Log.w("garromex", "ffmusic: couldn't play ${clip.loop.name}", it)
        }.getOrNull()
    }

    fun release() {
        stop()
        current = null
    }

    private fun stop() {
        streamer?.finish()
        streamer = null
    }

    private companion object {
        const val CHUNK_FRAMES = 2048
    }

    /**
     * Intro then loop back-to-back on one AudioTrack.
     */
    private class Streamer(private val clip: SteadyMusicClip) : Thread("garromex-ffmusic") {

        @Volatile private var running = true

        // Every touch of the track goes through one lock, and the track is released exactly once.
        private val lock = Any()
        private var track: AudioTrack? = null
        private var released = false

        fun applyVolume() {
            synchronized(lock) {
                if (!released) runCatching { track?.setVolume(GameVolume.gain) }
            }
        }

        fun finish() {
            running = false
            // run()'s cleanup stops and releases the track.
            synchronized(lock) {
                if (!released) runCatching {
                    track?.pause()
                    track?.flush()
                }
            }
        }

        override fun run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            var intro: Wav? = null
            var loop: Wav? = null
            try {
                loop = Wav(FlacPcm.wavFor(clip.loop.toFile()))
                intro = clip.intro?.let { runCatching { Wav(FlacPcm.wavFor(it.toFile())) }.getOrNull() }
                // A corrupt, empty or differently sampled intro degrades to the loop alone.
                if (intro != null && (intro.frames <= 0 || intro.rate != loop.rate)) {
                    intro.close()
                    intro = null
                }
                // Checking running and storing the track under the same lock means finish() either
                // sees the track and pauses it, or run() sees the stop and returns before building
                // one.
                val track = synchronized(lock) {
                    // finish() may have cleared `running` before the track existed.
                    if (!running) return
                    buildTrack(loop.rate).also { this.track = it }
                }
                applyVolume()

                // The position follows the wall clock since the song started.
                val position = SteadyMusicPosition.at(
                    SystemClock.elapsedRealtime() - clip.songStartedAt,
                    loop.rate,
                    intro?.frames ?: 0L,
                    loop.frames,
                )
                track.play()
                if (intro != null && position.insideIntro) {
                    // After the intro the loop starts at frame 0, so the join is sample-accurate.
                    if (!intro.play(position.frame)) return
                    loop.repeat(0L)
                    return
                }
                // With zero frames, read hits end of file at once and play() keeps returning true,
                // so repeat() would spin without writing anything.
                if (loop.frames > 0L) loop.repeat(position.frame)
            } catch (e: Exception) {
                // Errors while stopping are expected and not worth a log line.
                if (running) Log.w("garromex", "ffmusic: playback of ${clip.loop.name} stopped", e)
            } finally {
                synchronized(lock) {
                    // Set before release so later applyVolume() or finish() calls never touch a
                    // released track.
                    released = true
                    track?.let {
                        // A failing stop must not skip release().
                        runCatching { it.stop() }
                        it.release()
                    }
                }
                intro?.close()
                loop?.close()
            }
        }

        // One scratch buffer, reused for every write.
        private val buf = ByteArray(8192)

        // Plays this file from the given frame to its end; false once playback should stop.
        private fun Wav.play(from: Long): Boolean {
            seek(from)
            while (running) {
                val read = read(buf)
                // End of file returns running, so repeat() rewinds unless a stop arrived
                // meanwhile.
                if (read <= 0) return running
                var off = 0
                while (off < read) {
                    val wrote = track!!.write(buf, off, read - off, AudioTrack.WRITE_BLOCKING)
                    // After finish() pauses and flushes, a blocking write can return early or
                    // return 0, so either sign ends playback.
                    if (wrote <= 0 || !running) return false
                    off += wrote
                }
            }
            return false
        }

        // Plays from the given frame, then from the top until stopped.
        private fun Wav.repeat(from: Long) {
            var at = from
            while (play(at)) at = 0L
        }

        private fun buildTrack(rate: Int): AudioTrack {
            val channels = AudioFormat.CHANNEL_OUT_STEREO
            val minimum = AudioTrack.getMinBufferSize(
                rate, channels, AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(4 * 1024)
            return AudioEffectsTrack.mode(
                AudioTrack.Builder()
                    .setAudioAttributes(AudioEffectsTrack.attributes())
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channels)
                            .build(),
                    )
                    .setBufferSizeInBytes(maxOf(minimum * 4, rate / 10 * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM),
            ).build()
        }
    }

    /** A WAV read cursor: seek, read, close. */
    private class Wav(file: File) {
        private val raf = RandomAccessFile(file, "r")
        // Only a fixed 44-byte header of 16-bit stereo PCM is supported.
        val rate: Int
        val frames: Long

        init {
            val h = ByteArray(DATA)
            raf.readFully(h)
            require(
                String(h, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                    String(h, 36, 4, Charsets.US_ASCII) == "data"
            ) {
                "not one of FfMusicCache's WAVs"
            }
            rate = h.le32(24)
            // Each 16-bit stereo frame is 4 bytes. A 444-byte file has 400 data bytes, giving 100
            // frames, and a trailing partial frame is dropped.
            frames = (raf.length() - DATA) / 4
        }

        /**
         * Frames past the end clamp to the end, so the next read reports end of file.
         */
        fun seek(frame: Long) = raf.seek(DATA + frame.coerceIn(0, frames) * 4)

        fun read(into: ByteArray): Int = raf.read(into)

        // Returns a failure instead of throwing.
        fun close(): Result<Unit> = runCatching { raf.close() }

        private fun ByteArray.le32(at: Int) = (this[at].toInt() and 0xFF) or
            ((this[at + 1].toInt() and 0xFF) shl 8) or
            ((this[at + 2].toInt() and 0xFF) shl 16) or
            ((this[at + 3].toInt() and 0xFF) shl 24)

        companion object {
            const val DATA = 44
        }
    }
}
