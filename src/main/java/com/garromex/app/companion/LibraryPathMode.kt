package com.garromex.app.companion

/** When a game's path is shown: only when names match, always in full, or never. */
enum class LibraryPathMode(val id: Int, val label: String) {
    MATCHING(0, "WHEN NAMES MATCH"),
    FULL(1, "FULL PATH"),
    OFF(2, "OFF");

    companion object {
        fun of(id: Int): LibraryPathMode = entries.firstOrNull { it.id == id } ?: MATCHING
    }
}
