package com.garromex.app.companion.ui

import com.garromex.app.companion.Achievement

/**
 * Which achievements are shown: all of them, only locked ones, or only unlocked ones.
 */
enum class AchievementFilter(val label: String, val short: String) {
    ALL("SHOW ALL", "ALL"),
    LOCKED("LOCKED ONLY", "LOCKED"),
    UNLOCKED("UNLOCKED ONLY", "UNLOCKED");

    /**
     * The when covers every entry, so a new filter must say which achievements it shows.
     */
    fun shows(a: Achievement): Boolean = when (this) {
        ALL -> true
        LOCKED -> !a.unlocked
        UNLOCKED -> a.unlocked
    }
}
