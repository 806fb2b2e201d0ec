package com.garromex.app.companion.data

import okio.Path

// Player look parts stored on disk, one folder per character.
internal object LookArt {
    fun dir(filesDir: Path) = RomArt.dir(filesDir) / "look"

    // Stores every scanned character that is not saved yet and returns the ones stored.
    fun keep(filesDir: Path, scan: PlayerLook.Scan): List<LookChar> {
        val done = mutableListOf<LookChar>()
        chars@ for (char in scan.chars) {
            val dir = dir(filesDir) / char.name.lowercase()
            // Characters already fully stored are skipped and not returned.
            if (has(filesDir, char)) continue
            dir.mkdirs()
            for (part in LookBlob.entries.filter { it.char == char }) {
                // A missing part leaves the whole character out.
                val bytes = scan.data(char, part.part) ?: continue@chars
                (dir / "${part.part.name.lowercase()}.bin").write(bytes)
            }
            // The map head is optional: missing head data still lets the character count as
            // stored.
            writeHead(filesDir, char, scan.data(char, LookPart.MAP_HEAD), scan.data(char, LookPart.MAP_HEAD_PAL))
            done += char
        }
        return done
    }

    // Renders the map head once, if both its graphics and palette were found.
    private fun writeHead(filesDir: Path, char: LookChar, gfx: ByteArray?, pal: ByteArray?) {
        val file = RomArt.dir(filesDir) / "regionmap/${char.headArt}.png"
        // An existing head image is never redrawn.
        if (file.isFile || gfx == null || pal == null) return
        file.parent?.mkdirs()
        file.write(RomArt.sprite(gfx, RomArt.palette(pal), 16, 16).png())
        RomArt.announce()
    }

    /**
     * Atomic writes keep has() and load() from seeing a half-written part.
     */
    private fun Path.write(bytes: ByteArray) = writeAtomically(bytes)

    /**
     * True for a character with no LookBlob entries, since all() on an empty list is true.
     */
    fun has(filesDir: Path, char: LookChar): Boolean =
        LookBlob.entries.filter { it.char == char }
            .all { file(filesDir, char, it.part).isFile }

    fun available(filesDir: Path): Set<LookChar> = LookChar.entries.filter { has(filesDir, it) }.toSet()

    // Null unless every part is stored with its expected size.
    fun load(filesDir: Path, char: LookChar): Map<LookPart, ByteArray>? {
        if (!has(filesDir, char)) return null
        val parts = LookBlob.entries.filter { it.char == char }
        val out = parts.associate { it.part to it.part.let { p -> file(filesDir, char, p).readBytes() } }
        // Any part whose stored size differs from its LookBlob size rejects the whole character.
        if (parts.any { out[it.part]?.size != it.size }) return null
        return out
    }

    // Frames 0, 3 and 4 of the walking sheet.
    fun walk(filesDir: Path, char: LookChar): List<RomArt.Image>? {
        val part = when (char.engine) {
            LookEngine.FIRERED -> LookPart.FR_NORMAL
            LookEngine.EMERALD, LookEngine.HEART_AND_SOUL -> LookPart.EM_WALKING
            LookEngine.RUBY -> LookPart.RS_NORMAL
        }
        val gfx = file(filesDir, char, part).takeIf { it.isFile }?.readBytes() ?: return null
        val pal = file(filesDir, char, LookPart.OW_PAL).takeIf { it.isFile }?.readBytes() ?: return null
        if (pal.size != 32) return null
        // The sheet must hold at least five frames.
        if (gfx.size < part.frameBytes * 5) return null
        val faces = listOf(0, 3, 4).map { f ->
            RomArt.sprite(gfx.copyOfRange(f * part.frameBytes, (f + 1) * part.frameBytes), RomArt.palette(pal), 16, 32)
        }

        // Crop all three frames to the one box that holds every opaque pixel of any of them.
        fun used(x: Int, y: Int) = faces.any { it.argb[y * 16 + x] != 0 }
        // An argb of 0 counts as transparent; fully transparent frames come back uncropped.
        val top = (0..31).firstOrNull { y -> (0..15).any { x -> used(x, y) } } ?: return faces
        val bot = (31 downTo 0).first { y -> (0..15).any { x -> used(x, y) } }
        val left = (0..15).first { x -> (top..bot).any { y -> used(x, y) } }
        val right = (15 downTo 0).first { x -> (top..bot).any { y -> used(x, y) } }
        return faces.map { src ->
            RomArt.Image(right - left + 1, bot - top + 1).also { dst ->
                for (y in top..bot) for (x in left..right) {
                    // Shifts each source pixel by the crop origin into the smaller image's row
                    // width.
                    dst.argb[(y - top) * dst.width + x - left] = src.argb[y * 16 + x]
                }
            }
        }
    }

    // Front pic and its palette, when both are stored with the expected sizes.
    fun frontPic(filesDir: Path, char: LookChar): Pair<ByteArray, ByteArray>? {
        val pic = file(filesDir, char, LookPart.FRONT).takeIf { it.isFile }?.readBytes() ?: return null
        val pal = file(filesDir, char, LookPart.FRONT_PAL).takeIf { it.isFile }?.readBytes() ?: return null
        // 64 * 64 / 2 = 2048 bytes, two 4-bit pixels per byte.
        return if (pic.size == 64 * 64 / 2 && pal.size == 32) pic to pal else null
    }

    private fun file(filesDir: Path, char: LookChar, part: LookPart) =
        dir(filesDir) / char.name.lowercase() / "${part.name.lowercase()}.bin"
}
