package com.garromex.app

import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.length
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.readBytes

import okio.Path

/** Read a stereo PCM16 RIFF/WAVE whose data chunk starts at byte 36 and return
 * both the declared sample rate and the interleaved samples. Any other header
 * returns null; the data length is clipped to the file and to whole frames. */
fun readWav(file: Path): Pair<Int, ShortArray>? {
    val b = file.readBytes()
    fun ascii(o: Int) = b.decodeToString(o, o + 4)
    fun le16(o: Int) = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8)
    fun le32(o: Int) = le16(o) or (le16(o + 2) shl 16)
    // The header must be at least 44 bytes, PCM (format 1), 2 channels, 16 bits.
    if (b.size < 44
        || ascii(0) != "RIFF" || ascii(8) != "WAVE" || ascii(12) != "fmt "
        || ascii(36) != "data" || le16(20) != 1 || le16(22) != 2 || le16(34) != 16
    ) return null
    // A negative declared size becomes 0. Masking rounds down to 4-byte frames, so 1003 becomes
    // 1000.
    val size = minOf(le32(40), b.size - 44).coerceAtLeast(0) and 3.inv()
    return le32(24) to ShortArray(size / 2) { i -> le16(44 + 2 * i).toShort() }
}

/**
 * The rendered songs of one ROM for steady music: `<root>/ffmusic/<crc>/<key>.wav` as a render
 * leaves it (with `<key>.intro.wav` when the song has an intro), turned into `.flac` by [prepare];
 * the `ffmusic` folder is [FfMusicBudget]'s root, kept within its budget of [freeBytes].
 */
class FfMusicCache(
    root: Path,
    private val crc: String,
    gameBoy: Boolean,
    private val freeBytes: () -> Long,
    private val onLog: (String) -> Unit,
) {
    private val base = root / "ffmusic"
    private val dir = base / crc

    /** Records that [key] was heard now, so trimming evicts the songs heard longest ago first. */
    fun notePlayed(key: String) = FfMusicBudget.notePlayed(base, crc, key)

    /** Whether [key]'s loop is cached whole. */
    fun complete(key: String): Boolean = fileIfCached(key) != null

    /** The cached loop of [key], the FLAC once prepared, else the rendered WAV; null when none. */
    fun fileIfCached(key: String): Path? = cached("$key.flac", "$key.wav")

    /** The cached one-pass intro of [key], or null when it has none. */
    fun introIfCached(key: String): Path? = cached("$key.intro.flac", "$key.intro.wav")

    private fun cached(vararg names: String): Path? =
        names.map { dir / it }.firstOrNull { it.isFile && it.length > 0 }

    /** Stores [len] interleaved stereo samples of [pcm] as [key]'s loop, or with [intro] as its intro. */
    fun write(key: String, pcm: ShortArray, len: Int, sampleRate: Int, intro: Boolean = false) {
        dir.mkdirs()
        writeWav(dir / (if (intro) "$key.intro.wav" else "$key.wav"), pcm, len, sampleRate)
    }

    /**
     * Turns the rendered WAVs into FLACs ([preserveAge] hands each WAV's age on to its FLAC),
     * pausing with [sleep] while [waiting] says a song is wanted, then trims the cache to its budget.
     */
    fun prepare(
        waiting: () -> Boolean,
        preserveAge: (Path, Path) -> Unit = { _, _ -> },
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ) {
        for (wav in dir.listFiles().filter { it.isFile && it.name.endsWith(".wav") }) {
            while (waiting()) sleep(WAIT_MILLIS)
            val (rate, pcm) = readWav(wav) ?: continue
            val flac = dir / "${wav.name.removeSuffix(".wav")}.flac"
            FlacWriter.write(flac, pcm, pcm.size, rate)
            preserveAge(wav, flac)
            wav.delete()
            onLog("ffmusic: ${flac.name} cached")
        }
        val evicted = FfMusicBudget.trim(base, freeBytes = freeBytes())
        if (evicted > 0) onLog("ffmusic: $evicted bytes trimmed")
    }

    private companion object {
        const val WAIT_MILLIS = 50L
    }
}
