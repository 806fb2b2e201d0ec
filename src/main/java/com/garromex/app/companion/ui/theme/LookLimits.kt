package com.garromex.app.companion.ui.theme

/**
 * Sane limits for imported look packs, fonts and look-pack pictures.
 *
 * A file is read into memory, opened and unpacked while the user waits; a
 * hostile or damaged one has no business making the app grab unbounded memory.
 */
object LookLimits {
    /** Parsed `theme.json` cap, in characters. */
    const val THEME_CHARS = 16 * 1024

    /** Look-pack zip cap. */
    const val PACK_BYTES = 80 * 1024 * 1024

    /** Look pack's file count. */
    const val PACK_ENTRIES = 16

    /** Look pack's summed unpacked size — guards against a decompression bomb. */
    const val PACK_UNPACKED_BYTES = 100 * 1024 * 1024

    /** Font file cap. */
    const val FONT_BYTES = 10 * 1024 * 1024

    /** Still picture file cap. */
    const val PICTURE_BYTES = 40 * 1024 * 1024

    /** Moving picture file cap. */
    const val ANIMATION_BYTES = 30 * 1024 * 1024

    /** A still picture's longest allowed side, in pixels. */
    const val PICTURE_MAX_SIDE = 20000

    /** A still picture's most allowed pixels. */
    const val PICTURE_MAX_PIXELS = 200_000_000L

    /**
     * A moving picture's bounds, judged from its header before any frame
     * is built.
     */
    const val ANIMATION_MAX_SIDE = 4096
    /**
     * 9 shl 20 is 9,437,184 pixels, exactly 3072 by 3072.
     */
    const val ANIMATION_MAX_PIXELS = 9L shl 20

    const val MAX_THEMES = 60

    const val MAX_FONTS = 30

    /** A picture's shortest allowed side, in pixels. */
    const val PICTURE_MIN_SIDE = 16

    /** A byte count in whole MB, or in KB under one MB. */
    fun mb(bytes: Int): String =
        if (bytes >= 1 shl 20) "${bytes / (1 shl 20)} MB" else "${bytes / 1024} KB"

    /** Gate a file size before reading it. Throws a plain-English cause. */
    fun checkSize(
        size: Int,
        max: Int,
        what: String,
    ) {
        // Too big is tested before empty, so a negative size reports as empty.
        if (size > max) {
            val en =
                when (what) {
                    "theme" -> "That theme file is too big ({0} at most)"
                    "font" -> "That font is too big ({0} at most)"
                    "moving picture" -> "That moving picture is too big ({0} at most)"
                    else -> "That picture is too big ({0} at most)"
                }
            // mb(max) fills the {0}, so an 80 MB cap reads "80 MB at most".
            throw LookImportError(en, mb(max))
        }
        if (size <= 0) throw LookImportError("That file is empty")
    }

    /**
     * Gate a picture once its header says how big it is. Throws a
     * [LookImportError]; returns nothing when the picture may be prepared.
     * Animated pictures get the tighter bounds.
     */
    @Throws(LookImportError::class)
    fun checkPictureSize(
        w: Int,
        h: Int,
        animated: Boolean,
    ) {
        // Non-positive sides are reported as not a picture rather than as too small.
        if (w <= 0 || h <= 0) throw LookImportError("Not a picture: PNG, JPEG, WebP or GIF")
        if (w < PICTURE_MIN_SIDE || h < PICTURE_MIN_SIDE) {
            throw LookImportError("That picture is too small ({0} pixels at least)", "$PICTURE_MIN_SIDE")
        }
        // Animated pictures swap both bounds for the tighter pair.
        val side = if (animated) ANIMATION_MAX_SIDE else PICTURE_MAX_SIDE
        val pixels = if (animated) ANIMATION_MAX_PIXELS else PICTURE_MAX_PIXELS
        // The product is a Long; 20000 by 20000 passes the side test but its 400 million pixels
        // exceed the cap.
        if (w > side || h > side || w.toLong() * h > pixels) {
            throw LookImportError("That picture is too large ({0} pixels a side at most)", "$side")
        }
    }
}
