package com.garromex.app.companion.data

import okio.Path

/**
 * Persisted system-text art: the dialog box frame and the window font, per style.
 * Writes only bytes decoded at a fingerprint hit in the scanned ROM.
 */
object TextArt {
    private fun dir(filesDir: Path, style: LookEngine): Path = LookArt.dir(filesDir).resolve("text").resolve(style.name.lowercase())
    private fun file(filesDir: Path, style: LookEngine, part: TextPart): Path = dir(filesDir, style).resolve("${part.name.lowercase()}.bin")

    /**
     * Returns styles with at least one part pair newly written. Pairs already on disk are skipped.
     */
    fun keep(filesDir: Path, scan: PlayerLook.Scan): List<LookEngine> {
        val changed = mutableListOf<LookEngine>()
        for (style in TextLook.STYLES) {
            var any = false
            for ((main, palette) in listOf(TextPart.BOX to TextPart.BOX_PAL, TextPart.FONT to TextPart.FONT_WIDTHS)) {
                val target = file(filesDir, style, main)
                // The skip needs both files. If only one exists, both are rewritten.
                if (target.isFile && file(filesDir, style, palette).isFile) continue
                val mainBytes = data(scan, style, main) ?: continue
                // Both parts are decoded before anything is written, so a missing hit never leaves
                // half a pair.
                val paletteBytes = data(scan, style, palette) ?: continue
                dir(filesDir, style).mkdirs()
                target.writeBytes(mainBytes)
                file(filesDir, style, palette).writeBytes(paletteBytes)
                any = true
            }
            if (any) changed += style
        }
        return changed
    }

    private fun data(scan: PlayerLook.Scan, style: LookEngine, part: TextPart): ByteArray? {
        val fingerprint = TextLook.blob(style, part) ?: return null
        // Only the first hit offset is used.
        val offset = scan.hits[fingerprint]?.firstOrNull() ?: return null
        return Fingerprints.decode(scan.rom, offset, fingerprint)
    }

    /** Loads persisted text parts whose size matches their fingerprint; returns null unless
     * both the box and its palette are present. */
    fun load(filesDir: Path, style: LookEngine): Map<TextPart, ByteArray>? {
        // Parts with no fingerprint, no file or a wrong file length are dropped.
        val pieces = TextPart.entries.mapNotNull { part ->
            val f = file(filesDir, style, part)
            val expected = TextLook.blob(style, part) ?: return@mapNotNull null
            if (f.isFile && f.length == expected.size.toLong()) part to f.readBytes() else null
        }.toMap()
        // Font parts are optional. Without both BOX and BOX_PAL the whole style loads as null.
        return if (pieces.containsKey(TextPart.BOX) && pieces.containsKey(TextPart.BOX_PAL)) pieces else null
    }
}
