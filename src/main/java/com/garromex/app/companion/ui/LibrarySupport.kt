/*
 * Six support levels as plain constants with no fields or behavior.
 */
package com.garromex.app.companion.ui

enum class LibrarySupport {
    FULL,

    PARTIAL,

    UNSUPPORTED,

    BLOCKED,

    KIT,

    OFFICIAL_KIT,
}
