package com.garromex.app.companion.kits

/**
 * The limits every kit component is under.
 */
object KitLimits {
    // The package.
    const val PACKAGE_BYTES   = 2 * 1024 * 1024
    const val PACKAGE_ENTRIES = 16

    // The game description.
    const val TOML_CHARS    = 256 * 1024
    /**
     * 6000 lines of 4000 characters allow 24,000,000, so TOML_CHARS (262,144) binds first.
     */
    const val TOML_LINES     = 6000
    const val LINE_CHARS     = 4000
    const val STRING_CHARS   = 512
    const val LABEL_CHARS    = 64
    const val TABLES         = 64
    const val KEYS_PER_TABLE = 400
    const val LIST_ITEMS     = 4096
    const val NESTING        = 4

    // The pictures.
    const val PICTURES        = 8
    /**
     * Eight full pictures total 2 MiB, all of PACKAGE_BYTES.
     */
    const val PICTURE_BYTES   = 256 * 1024
    const val PICTURE_SIDE    = 512

    // The unpacked contents.
    const val UNPACKED_BYTES = 4 * 1024 * 1024
}
