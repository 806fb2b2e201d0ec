package com.garromex.app.companion

import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.GbField

internal class GameBoyFieldSupport {
    // Last checked field and the check result (null when the ROM code did not match).
    @Volatile
    private var checked: Pair<GbField, GbField?>? = null

    @Suppress("ReturnCount", "SwallowedException")
    fun get(
        game: GameKind?,
        rom: (addr: Long, length: Int) -> ByteArray?
    ): GbField? {
        val field = GbField.forGame(game) ?: return null
        val known = checked
        // A cached result is reused only while the game maps to the same field, including a cached
        // null, so the ROM is read again only after the field changes.
        if (known?.first == field) return known.second
        val found = field.takeIf {
            // A ROM read that throws counts as no match and is cached like one.
            runCatching { it.codeMatches(rom) }.getOrDefault(false)
        }
        checked = field to found
        return found
    }
}
