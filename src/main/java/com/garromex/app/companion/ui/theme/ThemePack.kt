package com.garromex.app.companion.ui.theme

/**
 * Theme pack file names and the strict import allowlist with per-file size caps.
 *
 * Only allowlisted names within their size caps are accepted; everything else is ignored.
 */
object ThemePack {

    /** The theme manifest file name. */
    const val THEME_FILE = "theme.json"

    /** Accepted font file names (TrueType or OpenType). */
    val FONT_FILES = listOf("font.ttf", "font.otf")

    /** Size cap in bytes for an allowlisted name: a small manifest, larger fonts, and generous
     *  headroom for image sources so they aren't rejected before conversion. */
    fun maxBytes(name: String): Int = when {
        // 16 × 1024 = 16,384 bytes (16 KiB) for the manifest.
        name == THEME_FILE -> 16 * 1024
        // 10 × 1024 × 1024 = 10,485,760 bytes (10 MiB). List.contains matches the exact name, so
        // "Font.ttf" falls through to the last branch.
        FONT_FILES.contains(name) -> 10 * 1024 * 1024
        else -> maxOf(40 * 1024 * 1024, 30 * 1024 * 1024)
    }

    /** True iff [name] is the manifest, a font, or a look-slot name that isn't a baked `.img`. */
    fun allowedName(name: String): Boolean =
        name == THEME_FILE || FONT_FILES.contains(name) ||
            (LookSlot.parse(name) != null && !name.endsWith(".img"))
}
