package com.garromex.app.wii

import java.io.File
import java.io.RandomAccessFile

/**
 * Recognises Wii disc images by reading the disc header inside them.
 */
object WiiDisc {

    /** Game id of the supported title. */
    const val BATTLE_REVOLUTION_USA = "RPBE01"

    /** Supported titles, keyed by game id. */
    val TITLES: Map<String, String> = mapOf(
        BATTLE_REVOLUTION_USA to "Pokémon Battle Revolution",
    )

    val SUPPORTED: Set<String> get() = TITLES.keys

    /** Whether the file has a disc image extension and a readable Wii disc header. */
    fun isDisc(f: File): Boolean =
        f.extension.lowercase() in EXTENSIONS && gameId(f) != null

    /** Whether the disc is one of [SUPPORTED]. */
    fun supported(f: File): Boolean = gameId(f) in SUPPORTED

    /**
     * The disc's game id, or null when the file isn't a readable Wii disc image.
     */
    fun gameId(f: File): String? = runCatching {
        // Any short read or I/O error makes the whole result null. The file is closed either way.
        RandomAccessFile(f, "r").use { file ->
            val prefix = ByteArray(128)
            // The first four bytes tell a compressed or WBFS container from a plain image.
            file.readFully(prefix, 0, 4)
            // Where the container keeps the disc header.
            val offset = when (String(prefix, 0, 4, Charsets.ISO_8859_1)) {
                "RVZ\u0001", "WIA\u0001" -> 0x58L
                "WBFS" -> 0x200L
                else -> 0L
            }
            file.seek(offset)
            // Reads the first 128 bytes of the disc header.
            file.readFully(prefix)
            // The Wii magic word sits at 0x18 of the disc header.
            val isWii = be32(prefix, 0x18) == WII_MAGIC
            val id = String(prefix, 0, 6, Charsets.US_ASCII)
            // The first six header bytes are the game id. Only letters and digits are accepted.
            id.takeIf { isWii && it.all { c -> c.isLetterOrDigit() } }
        }
    }.getOrNull()

    private fun be32(b: ByteArray, at: Int): Int {
        var v = 0
        // Big-endian: bytes 01 02 03 04 give 0x01020304.
        for (i in 0 until 4) v = (v shl 8) or (b[at + i].toInt() and 0xff)
        return v
    }

    /** File extensions of the disc image formats read here. */
    val EXTENSIONS = setOf("rvz", "wia", "iso", "wbfs")

    /** Magic word of a Wii disc header. */
    private const val WII_MAGIC = 0x5d1c9ea3.toInt()
}
