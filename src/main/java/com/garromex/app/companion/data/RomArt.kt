package com.garromex.app.companion.data

import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * Art taken from the player's own ROM: the folder it is extracted to, the GBA graphics decoders
 * (LZ77, 4bpp sprites, BGR555 palettes) and a plain ARGB image that writes itself as PNG.
 */
object RomArt {
    /** The app's files folder; set at start-up before any art is read. */
    @Volatile
    var filesDir: Path = ".".toPath()

    /** Bumped each time new art has been extracted, so readers that missed can retry. */
    val updates = MutableStateFlow(0)

    fun announce() {
        synchronized(updates) { updates.value = updates.value + 1 }
    }

    /**
     * The keys [Fingerprints.find] matches blobs by: [pre] the 16-bit prefilter key of the eight
     * bytes at a position, [head] the 64-bit head read at a position. The tree holds neither rule
     * (the pre and head values of LookBlob and TextBlob were made with them), so, like the tables
     * of AbsentTables.kt, they are lateinit and reading one throws until they are supplied.
     */
    lateinit var pre: (Long) -> Int
    lateinit var head: (LittleEndianBytes, Int) -> Long

    /** The folder extracted art lives in. */
    fun dir(filesDir: Path = this.filesDir): Path = filesDir / "romart"

    /** The extracted file at [path] under [dir], or null when it is not there. */
    fun file(path: String): Path? = (dir() / path).takeIf { FileSystem.SYSTEM.exists(it) }

    /** An ARGB picture, row by row. */
    class Image(val width: Int, val height: Int, val argb: IntArray = IntArray(width * height)) {
        /** The picture as a PNG file (8-bit RGBA). */
        fun png(): ByteArray {
            val raw = ByteArrayOutputStream(height * (width * 4 + 1))
            for (y in 0 until height) {
                raw.write(0)
                for (x in 0 until width) {
                    val c = argb[y * width + x]
                    raw.write(c ushr 16 and 0xFF); raw.write(c ushr 8 and 0xFF)
                    raw.write(c and 0xFF); raw.write(c ushr 24 and 0xFF)
                }
            }
            val packed = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            val ihdr = ByteArray(13)
            putBe32(ihdr, 0, width); putBe32(ihdr, 4, height)
            ihdr[8] = 8; ihdr[9] = 6
            chunk(out, "IHDR", ihdr)
            chunk(out, "IDAT", packed.toByteArray())
            chunk(out, "IEND", ByteArray(0))
            return out.toByteArray()
        }

        private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
            val head = ByteArray(4).also { putBe32(it, 0, data.size) }
            out.write(head)
            val td = type.toByteArray(Charsets.US_ASCII) + data
            out.write(td)
            val crc = CRC32().also { it.update(td) }.value.toInt()
            out.write(ByteArray(4).also { putBe32(it, 0, crc) })
        }

        private fun putBe32(b: ByteArray, o: Int, v: Int) {
            b[o] = (v ushr 24).toByte(); b[o + 1] = (v ushr 16).toByte()
            b[o + 2] = (v ushr 8).toByte(); b[o + 3] = v.toByte()
        }

        companion object
    }

    /** A GBA palette (BGR555, 2 bytes a colour) as opaque ARGB colours. */
    fun palette(bytes: ByteArray): IntArray = IntArray(bytes.size / 2) { i ->
        val c = u16le(bytes, i * 2)
        fun ch(v: Int) = (v and 0x1F).let { (it shl 3) or (it ushr 2) }
        (0xFF shl 24) or (ch(c) shl 16) or (ch(c shr 5) shl 8) or ch(c shr 10)
    }

    /** A [w] x [h] 4bpp sprite in 8x8 tiles, row by row; colour 0 is transparent. */
    fun sprite(gfx: ByteArray, pal: IntArray, w: Int, h: Int): Image {
        val img = Image(w, h)
        val tilesX = w / 8
        for (y in 0 until h) for (x in 0 until w) {
            val tile = (y / 8) * tilesX + x / 8
            val at = tile * 32 + (y % 8) * 4 + (x % 8) / 2
            if (at >= gfx.size) continue
            val b = gfx[at].toInt() and 0xFF
            val idx = if (x % 2 == 0) b and 0x0F else b ushr 4
            img.argb[y * w + x] = if (idx == 0) 0 else pal.getOrElse(idx) { 0 }
        }
        return img
    }

    /**
     * The LZ77 (type 0x10) data at [at] in [b], cut to [size] bytes; null when it holds fewer
     * than [size] bytes.
     */
    fun lz77(b: ByteArray, at: Int, size: Int): ByteArray? {
        val out = Gfx.lz77(b, at)
        return if (out.size < size) null else out.copyOf(size)
    }
}
