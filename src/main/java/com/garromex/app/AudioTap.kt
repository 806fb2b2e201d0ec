package com.garromex.app

import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * A short debug tap on the app's own audio output. Armed by an "audio_tap"
 * marker file in the given dir, it writes the first [SECONDS] of samples to
 * audio-tap.pcm and a line per frame to audio-tap.txt, then closes itself.
 */
internal class AudioTap {
    private var pcm: OutputStream? = null
    private var log: PrintWriter? = null
    private var left = 0L
    private val bytes = ByteArray(8192)

    /** Starts recording if the "audio_tap" marker exists in [dir]; the marker is consumed. */
    @Throws(FileNotFoundException::class)
    fun arm(dir: File?) {
        if (pcm != null || dir == null) return
        val marker = File(dir, "audio_tap")
        if (marker.isFile && marker.delete()) {
            pcm = File(dir, "audio-tap.pcm").outputStream().buffered(65536)
            log = File(dir, "audio-tap.txt").writer().buffered().let { PrintWriter(it) }
                .also { it.println("made taken rate queued mode") }
            left = SECONDS * 48_000L
            Log.i("garromex", "audio tap: recording $SECONDS s")
        }
    }

    @Throws(IOException::class)
    fun frame(data: ShortArray, made: Int, taken: Int, rate: Double, queued: Int, mode: Char, from: Int = 0) {
        val out = pcm ?: return
        log?.println("$made $taken ${"".format(rate)} $queued $mode")
        val n = taken.coerceIn(0, min(data.size - from, bytes.size / 2))
        for (j in 0 until n) {
            val s = data[from + j].toInt()
            bytes[2 * j] = s.toByte()
            bytes[2 * j + 1] = (s shr 8).toByte()
        }
        out.write(bytes, 0, 2 * n)
        left -= (n / 2).toLong()
        if (left <= 0) close()
    }

    fun close() {
        val out = pcm ?: return
        runCatching { out.close() }
        runCatching { log?.close() }
        pcm = null
        log = null
        Log.i("garromex", "audio tap: done")
    }

    companion object {
        const val SECONDS = 30
    }
}
