package com.garromex.app.companion.data

import okio.FileSystem
import okio.Path
import okio.buffer

/** CRC-32 over an array range. */
fun crc32(b: ByteArray, off: Int = 0, len: Int = b.size - off): Long = Crc32().also { it.update(b, off, len) }.value

/** SHA-1 of an in-memory array. */
fun sha1(b: ByteArray): ByteArray = Sha1().also { it.update(b) }.digest()

/** CRC-32 of a file on disk, streamed with Okio. */
fun romCrc32(path: Path): Long {
    val d = Crc32()
    // use closes the file even if a read throws.
    FileSystem.SYSTEM.source(path).buffer().use { src ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val r = src.read(buf)
            // Okio returns -1 only at end of stream; a shorter read feeds just its r bytes.
            if (r < 0) break
            d.update(buf, 0, r)
        }
    }
    return d.value
}
