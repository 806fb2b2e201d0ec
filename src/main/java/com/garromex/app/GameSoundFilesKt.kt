package com.garromex.app

import com.garromex.app.companion.data.delete
import com.garromex.app.companion.data.moveTo
import okio.FileSystem
import okio.Path
import okio.buffer

// Writes `len` interleaved stereo samples of `pcm`, starting at `from`, as a 16-bit
// PCM WAV file. The data goes to a temp file beside `file` first and is then moved
// into place.
fun writeWav(
    file: Path,
    pcm: ShortArray,
    len: Int,
    sampleRate: Int,
    from: Int = 0,
) {
    val tmp = checkNotNull(file.parent) / "${file.name}.tmp"
    try {
        // Each 16-bit sample takes two bytes.
        val bytes = len * 2
        FileSystem.SYSTEM.sink(tmp).buffer().use { sink ->
            sink.writeUtf8("RIFF")
            // The RIFF size covers the 36 header bytes after this field plus the data.
            sink.writeIntLe(bytes + 36)
            sink.writeUtf8("WAVEfmt ")
            sink.writeIntLe(16)
            sink.writeShortLe(1)
            sink.writeShortLe(2)
            sink.writeIntLe(sampleRate)
            // Byte rate is the sample rate × 2 channels × 2 bytes, and block align is 4.
            sink.writeIntLe(sampleRate * 4)
            sink.writeShortLe(4)
            sink.writeShortLe(16)
            sink.writeUtf8("data")
            sink.writeIntLe(bytes)
            for (i in from until from + len) {
                sink.writeShortLe(pcm[i].toInt())
            }
        }
        tmp.moveTo(file)
    } finally {
        // After a successful move there is nothing left to delete. After a failure this removes
        // the partial temp file.
        tmp.delete()
    }
}
