/*
 * Identifies picture data by its leading bytes. of tests each known signature in turn and returns
 * the first kind that matches, and that kind's extension gives the file suffix.
 */
package com.garromex.app.companion.ui.theme

/**
 * Picture formats recognised by their magic bytes. The [extension] is the file-name suffix used
 * for each.
 */
enum class PictureKind(val extension: String) {
    PNG(".png"), JPEG(".jpg"), WEBP(".webp"), GIF(".gif"), BMP(".bmp");

    companion object {
        /** Recognise a picture from its magic bytes, or null for anything that isn't one. */
        fun of(b: ByteArray): PictureKind? = when {
            // Twelve bytes are required so the WEBP test can read indices 8 to 11 and every prefix
            // check stays in bounds.
            b.size < 12 -> null
            b.startsWith(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> PNG
            b.startsWith(0xFF, 0xD8, 0xFF) -> JPEG
            b.startsWith('R'.code, 'I'.code, 'F'.code, 'F'.code) && b[8] == 'W'.code.toByte()
                && b[9] == 'E'.code.toByte() && b[10] == 'B'.code.toByte() && b[11] == 'P'.code.toByte() -> WEBP
            b.startsWith('G'.code, 'I'.code, 'F'.code, '8'.code) -> GIF
            b.startsWith('B'.code, 'M'.code) -> BMP
            else -> null
        }

        /**
         * Each byte is masked to 0..255 before comparing, because Kotlin bytes are signed.
         */
        private fun ByteArray.startsWith(vararg v: Int): Boolean =
            v.indices.all { this[it].toInt() and 0xff == v[it] }
    }
}
