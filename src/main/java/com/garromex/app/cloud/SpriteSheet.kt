package com.garromex.app.cloud

import com.garromex.app.RomArchive
import com.garromex.app.RomIdentity
import com.garromex.app.SaveFileEdits
import com.garromex.app.companion.data.NdsArt
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.data.save.RomMonIcons
import java.io.File
import java.security.MessageDigest
import okio.Path.Companion.toOkioPath

/**
 * A grid of per-species icons packed into one PNG of [CELL]-px cells, [COLS] cells per row,
 * in index order, with [egg] naming the index of the egg icon.
 *
 * [sha256] is the lowercase hex SHA-256 of [png].
 */
class SpriteSheet(
    val png: ByteArray,
    val sha256: String,
    val count: Int,
    val egg: Int,
) {
    /** The grid's column count. */
    val cols: Int get() = COLS

    /** The per-cell pixel size. */
    val cell: Int get() = CELL

    companion object {
        const val VERSION = 2

        /** Cell size in pixels. */
        const val CELL = 32

        /** Grid columns. */
        const val COLS = 32

        /** Row cap; together with [COLS] it bounds how many indices a sheet may cover. */
        const val MAX_ROWS = 64

        /** Gen 3 span: 413 entries, Egg at index 412. */
        const val GEN3_COUNT = 413
        const val GEN3_EGG = 412

        /** DS span: 651 entries, Egg at index 650. */
        const val DS_COUNT = 651
        const val DS_EGG = 650

        /** A build yielding fewer than this many drawn icons produces no sheet. */
        private const val MIN_ICONS = 10

        /**
         * Build a sheet covering [count] indices, drawing each index's [icon] into its cell
         * (missing, failing or undersized icons leave the cell transparent). Null when
         * fewer than [MIN_ICONS] icons were drawn.
         */
        fun build(count: Int, egg: Int, icon: (Int) -> RomArt.Image?): SpriteSheet? {
            // A sheet covers at most 64 × 32 = 2048 indices, and the egg must fall inside the
            // span, or its cell would not exist.
            require(count in 1..MAX_ROWS * COLS && egg in 0 until count)
            // Rows are rounded up so a partly filled last row still gets drawn: 413 indices give
            // 13 rows, and 651 give 21.
            val rows = (count + COLS - 1) / COLS
            val sheet = RomArt.Image(COLS * CELL, rows * CELL)
            var mapped = 0
            for (index in 0 until count) {
                // A throwing icon source only blanks that cell; it never aborts the whole sheet.
                val img = runCatching { icon(index) }.getOrNull() ?: continue
                // Undersized icons are skipped because the row copy below always reads CELL pixels
                // per row. Larger icons contribute only their top-left CELL × CELL corner.
                if (img.width < CELL || img.height < CELL) continue
                // Cells fill left to right, then top to bottom. For example, index 33 lands at x =
                // 32, y = 32.
                val x = (index % COLS) * CELL
                val y = (index / COLS) * CELL
                for (row in 0 until CELL) {
                    // The source row offset uses the icon's own width, so wider icons are cropped
                    // rather than skewed.
                    System.arraycopy(
                        img.argb, row * img.width,
                        sheet.argb, (y + row) * sheet.width + x,
                        CELL,
                    )
                }
                mapped++
            }
            if (mapped < MIN_ICONS) return null
            val png = sheet.png()
            return SpriteSheet(png, sha256(png), count, egg)
        }

        /**
         * The sheet for [game]'s [rom], or null when the ROM is an archive or not a file,
         * the platform is neither GBA nor DS, or no icon source could be read.
         */
        fun forGame(game: LocalGame, rom: File): SpriteSheet? {
            if (RomArchive.isArchive(rom) || !rom.isFile) return null
            val path = rom.toOkioPath()
            return when (game.platform) {
                "gba" -> {
                    val code = runCatching { RomIdentity.gameCode(rom) }.getOrNull()
                    val rev = runCatching { RomIdentity.revision(rom) }.getOrNull()
                    val icons = RomMonIcons.forRom(path, game.gameKey, code, rev) ?: return null
                    val egg = runCatching {
                        SaveFileEdits.formatFor(rom)?.takeUnless { it.retail }
                            ?.let { SaveFileEdits.rulesFor(rom, it).eggSpecies }
                    }.getOrNull()
                    // A non-retail egg species past the standard table sizes the sheet up to
                    // that egg; otherwise the standard Gen 3 span is used.
                    val tailEgg = egg?.takeIf { it >= GEN3_COUNT && it < 2048 }
                    if (tailEgg != null) build(tailEgg + 1, tailEgg) { icons.get(it) }
                    else build(GEN3_COUNT, GEN3_EGG) { icons.get(it) }
                }
                "nds" -> {
                    val icons = runCatching { NdsArt.monIcons(path) }.getOrNull() ?: return null
                    build(DS_COUNT, DS_EGG) { index ->
                        if (index == DS_EGG) icons.get(0, true) else icons.get(index)
                    }
                }
                else -> null
            }
        }

        /**
         * Each byte becomes exactly two lowercase hex digits, with negative bytes taken unsigned,
         * so the result is always 64 characters.
         */
        fun sha256(b: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
