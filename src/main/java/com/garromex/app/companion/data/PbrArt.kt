package com.garromex.app.companion.data

import okio.Path

/**
 * Extracts the face portraits from the game's archives into PNGs under [FACES]. A marker file
 * records a finished extraction; see [extracted].
 */
object PbrArt {
    const val TABLE_ARCHIVE = "common.fsys"
    const val TABLE_FILE = 7581
    const val FACE_ARCHIVE = "menu_face.fsys"
    /** Face tiles are 48px square. */
    const val FACE = 48

    /**
     * Any read failure counts as not extracted, and a marker from another VERSION does too, so
     * raising VERSION forces a new extraction.
     */
    fun extracted(dir: Path): Boolean {
        return try { dir.resolve(MARKER).readText().trim() == "v$VERSION" } catch (e: Throwable) { false }
    }

    /**
     * Extract the front portraits into `faces/{n}.png`, `faces/shiny/{n}.png` and
     * `faces/female/{n}.png`. [faceArchive] is `menu_face.fsys`, [tableArchive] `common.fsys`.
     * Returns true only when every species got a portrait.
     */
    fun extract(faceArchive: ByteArray, tableArchive: ByteArray, dir: Path): Boolean {
        val table = Fsys.files(tableArchive)[TABLE_FILE] ?: return false
        val files = Fsys.files(faceArchive)
        val male = faceIds(table)
        val female = faceIds(table, female = true)
        // A table shorter than the species count writes nothing and fails at once.
        if (male.size < SPECIES) return false
        var got = 0
        for (dex in 1..SPECIES) {
            val i = dex - 1
            // Without a female entry the male face tile is used.
            for ((prefix, id) in listOf("" to male[i], "${FEMALE}/" to (female.getOrNull(i) ?: male[i]))) {
                // A missing or undecodable atlas skips this entry, and the species then does not
                // count toward got.
                val atlas = files[id]?.let { GxTexture.decode(it) } ?: continue
                write(dir, "$FACES/$prefix$dex.png", crop(atlas, 0, 0, FACE, FACE).png())
                // The shiny face sits below the normal one in the same atlas.
                if (atlas.height >= FACE * 2) write(dir, "$FACES/${prefix}shiny/$dex.png", crop(atlas, 0, FACE, FACE, FACE).png())
                // Only normal faces are counted, so a missing female tile never fails the
                // extraction.
                if (prefix.isEmpty()) got++
            }
        }
        if (got < SPECIES) return false
        // The marker is written last, so an interrupted run leaves [extracted] false.
        write(dir, "$FACES/.done", "v$VERSION".encodeToByteArray())
        return true
    }

    /**
     * The face-tile index per species. The table holds the entry count at 0 and the entry base at
     * 8; entries are 16 bytes, the female index 8 bytes in. A truncated table is cut short.
     */
    internal fun faceIds(table: ByteArray, female: Boolean = false): List<Int> {
        if (table.size < 16) return emptyList()
        val count = u32(table, 0).toInt()
        val base = u32(table, 8).toInt()
        val at = if (female) 8 else 0
        // Entries that would run past the table end are dropped, so a count larger than the table
        // yields fewer ids.
        return (0 until count).map { base + 16 * it }.takeWhile { it + 16 <= table.size }
            .map { u16(table, it + at) }
    }

    private const val SPECIES = 493
    /** Written to the marker once an extraction completes. */
    private const val VERSION = 2
    const val FACES = "wii/pbr/faces"
    const val FEMALE = "female"
    private const val MARKER = "wii/pbr/faces/.done"

    private fun write(dir: Path, path: String, bytes: ByteArray) = dir.resolve(path).writeAtomically(bytes)

    private fun crop(src: RomArt.Image, x: Int, y: Int, w: Int, h: Int): RomArt.Image =
        RomArt.Image(w, h).also { dst ->
            for (j in 0 until h) for (i in 0 until w) {
                val sx = x + i; val sy = y + j
                // Pixels beyond the source's edge are left as the new image holds them.
                if (sx < src.width && sy < src.height) dst.argb[j * w + i] = src.argb[sy * src.width + sx]
            }
        }
}

/**
 * Big-endian: the byte at o is the high byte.
 */
private fun u16(b: ByteArray, o: Int) = b[o].toInt() and 0xFF shl 8 or (b[o + 1].toInt() and 0xFF)
private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() shl 16 or u16(b, o + 2).toLong()
