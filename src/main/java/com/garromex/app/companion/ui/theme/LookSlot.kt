/*
 * Sorts a look's picture files by slot and format: each slot owns a base name, and parse splits a
 * file name into that slot plus a PictureKind chosen from its extension.
 */
package com.garromex.app.companion.ui.theme

/**
 * A slot a look can supply a picture for. Its file is named [base] followed by a [PictureKind]
 * extension; [label] is the name shown for it.
 */
enum class LookSlot(val base: String, val label: String) {
    APP("app-background", "APP BACKGROUND"),
    COMPANION("companion-background", "COMPANION BACKGROUND"),
    LEFT_BAR("bar-left", "LEFT BAR"),
    RIGHT_BAR("bar-right", "RIGHT BAR");

    companion object {
        /**
         * Maps a picture file name to the [LookSlot] and [PictureKind] it targets, or null.
         * The base name must match exactly; the extension is matched case-insensitively, with
         * `.jpeg` read as `.jpg` and `.img` taken as JPEG.
         */
        fun parse(name: String): Pair<LookSlot, PictureKind>? {
            // A dot must follow the base directly, so a name such as "app-backgroundX.png" matches
            // no slot.
            val slot = entries.firstOrNull { name.startsWith(it.base + ".") } ?: return null
            // Example: "app-background.JPEG" leaves ".jpeg", which normalizes to ".jpg" and so
            // yields JPEG.
            val ext = name.substring(slot.base.length).lowercase()
            val normalized = when (ext) {
                ".jpeg" -> ".jpg"
                ".img" -> return slot to PictureKind.JPEG
                else -> ext
            }
            return slot to (PictureKind.entries.firstOrNull { it.extension == normalized } ?: return null)
        }
    }
}
