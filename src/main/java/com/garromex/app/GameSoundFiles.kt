package com.garromex.app

import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.lastModified
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import okio.Path
import kotlin.math.abs
import kotlin.math.max

// Sound clips recorded for one ROM, kept as `<filesDir>/sfx/<romCrc>-<name>.wav`.
class GameSoundFiles(
    filesDir: Path,
    romCrc: String,
    name: String,
) {
    /**
     * The folder is made when the object is built, so later listing and writing find it in place.
     */
    private val dir = (filesDir / "sfx").also { it.mkdirs() }
    private val suffix = "-$name.wav"
    private val own = dir / "$romCrc$suffix"

    // An empty file does not count as a recorded clip.
    val hasOwn: Boolean get() = own.isFile && own.length > 0

    // The ROM's own clip, else the newest non-empty clip of the same name from any ROM.
    fun available(): Path? = if (hasOwn) own else dir.listFiles()
        .filter { it.name.endsWith(suffix) && it.isFile && it.length > 0 }
        .maxByOrNull { it.lastModified }

    // Saves the stretch from the first to the last loud stereo frame; a clip
    // without any loud frame writes nothing and returns false.
    fun write(pcm: ShortArray, len: Int, sampleRate: Int): Boolean {
        // pcm holds interleaved left/right samples. A frame is loud when either channel's
        // magnitude is above 8.
        fun loud(i: Int): Boolean = max(abs(pcm[i * 2].toInt()), abs(pcm[i * 2 + 1].toInt())) > 8

        // len counts samples, so an odd last sample is left out.
        val frames = len / 2
        val first = (0 until frames).firstOrNull { loud(it) } ?: return false
        // This always finds a frame, because the search stops at first, which is loud.
        val last = (frames - 1 downTo first).first { loud(it) }
        // For example, first = 3 and last = 5 write 6 samples starting at index 6.
        writeWav(own, pcm, (last - first + 1) * 2, sampleRate, first * 2)
        return true
    }
}
