package com.garromex.app.n3ds

import java.io.File
import java.io.RandomAccessFile

/** Z3DS containers: `.zcci` on disk; the native decoder inflates the payload to the plain image bytes. */
object Z3dsFile {

    /** File extensions of Z3DS containers. */
    val EXTENSIONS = setOf("zcci")

    /**
     * Loaded at most once; if the library is missing, head() returns null rather than throwing.
     */
    private val loaded: Boolean by lazy {
        runCatching { System.loadLibrary("garromex") }.isSuccess
    }

    /** The Z3DS header fields the loader needs. */
    class Header(
        val underlyingMagic: String,
        /** Absolute offset of the compressed payload. */
        val dataAt: Long,
        val compressedSize: Long,
        val uncompressedSize: Long,
    )

    fun header(f: File): Header? = runCatching {
        RandomAccessFile(f, "r").use { raf ->
            val h = ByteArray(32)
            raf.readFully(h)
            // A payload offset past the end of the file marks the container as corrupt.
            header(h)?.takeIf { it.dataAt <= raf.length() }
        }
    }.getOrNull()

    /** Null if [h] is not a Z3DS v1 header. */
    fun header(h: ByteArray): Header? {
        if (h.size < 32) return null
        if (String(h, 0, 4, Charsets.US_ASCII) != "Z3DS" || h[8] != 1.toByte()) return null  // version 1 only
        // Little-endian 16-bit header size; values below the 32 bytes parsed here are rejected.
        val headerSize = (h[10].toInt() and 0xFF) or ((h[11].toInt() and 0xFF) shl 8)
        if (headerSize.toLong() and 0xFFFFFFFFL < 32L) return null
        // The payload offset counts from the header's end: with headerSize 32 and a field of 16,
        // the payload starts at byte 48.
        return Header(
            String(h, 4, 4, Charsets.US_ASCII),
            headerSize + (N3dsImage.le32(h, 12).toLong() and 0xFFFFFFFFL),
            N3dsImage.le64(h, 16),
            N3dsImage.le64(h, 24),
        )
    }

    // Scanning window: a cap keeps a corrupt size field from pinning memory.
    private const val FIRST_INPUT = 0x10000
    private const val MAX_INPUT = 0x1000000

    /** Decompress the first [want] bytes. Grows the input buffer until the
     *  inflate produces enough (each attempt re-reads from the payload start),
     *  up to [MAX_INPUT]; a stream that still can't fill [want] reads as too
     *  small, like a truncated image. Null if the decoder is unavailable or
     *  the container corrupt. */
    fun head(f: File, want: Int): ByteArray? {
        if (want <= 0 || !loaded) return null
        val hdr = header(f) ?: return null
        return runCatching {
            RandomAccessFile(f, "r").use { raf ->
                val avail = (raf.length() - hdr.dataAt).coerceAtMost(MAX_INPUT.toLong()).toInt()
                var inputSize = minOf(avail, FIRST_INPUT)
                var out: ByteArray? = null
                while (inputSize > 0) {
                    val input = ByteArray(inputSize)
                    raf.seek(hdr.dataAt)
                    raf.readFully(input)
                    val produced = nativeHead(input, inputSize, want) ?: break  // corrupt: growing can't help
                    if (produced.size >= want) { out = produced; break }
                    if (inputSize >= avail) break  // payload fully consumed, still short
                    // The window grows 64 KiB, 256 KiB, 1 MiB, 4 MiB, then 16 MiB, with the last
                    // step clamped to the payload size.
                    inputSize = minOf(avail, inputSize * 4)
                }
                out
            }
        }.getOrNull()
    }

    @JvmStatic private external fun nativeHead(input: ByteArray, len: Int, want: Int): ByteArray?
}
