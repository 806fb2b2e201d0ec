package com.garromex.app

import android.util.Log
import com.garromex.app.companion.data.WideTables
import java.io.File
import okio.Path.Companion.toPath

/**
 * Wide-screen lookups against the core's tables, with a game-kit fallback
 * for games the built-in tables do not know.
 */
object WideScreen {
    const val OFF = 0
    const val NDS = -1

    /** Whether the NDS tables know [code] at [revision]. */
    fun ndsKnows(code: String, revision: Int): Boolean =
        WideTables.ndsKnows(code, revision)

    /**
     * The core's wide game id for the hex [crc], or OFF when the crc does
     * not parse, is zero, or the core does not know it.
     */
    fun gameFor(crc: String): Int {
        // Parsed as Long and then cut to Int so crcs above 7fffffff keep their 32-bit pattern:
        // "ffffffff" gives -1.
        val id = crc.toLongOrNull(16)?.toInt() ?: return OFF
        // A core call that throws counts as unknown, so the result is OFF.
        if (id == 0 || !runCatching { MgbaCore.pkWideKnows(id) }.getOrDefault(false)) return OFF
        return id
    }

    /** Resolves the saves crc for [rom] through the wide tables, after trying the game-kit row. */
    fun tablesCrc(rom: File, crc: String): String {
        // Runs first so a game-kit row is already added when the tables resolve.
        kitRow(rom, crc)
        return WideTables(
            { MgbaCore.pkWideKnows(it) },
            { MgbaCore.pkFieldKnows(it) },
            { id, base, row -> MgbaCore.pkWideAddDerived(id, base, row) },
            { Log.i("garromex", it) },
        ).resolve(rom.absolutePath.toPath(), crc)
    }

    /**
     * When the core has no wide row for [crc], copies the game kit's row from
     * its base game, merged with the kit's changes.
     */
    private fun kitRow(rom: File, crc: String) {
        val id = crc.toLongOrNull(16)?.toInt() ?: return
        // Unlike the lookups above, a core call that throws counts as known here, so nothing is
        // added.
        if (runCatching { MgbaCore.pkWideKnows(id) }.getOrDefault(true)) return
        val wide = runCatching { CompanionSupport.kitFor(rom)?.wide }.getOrNull() ?: return
        val found = runCatching { MgbaCore.pkWideRow(wide.baseCrc) }.getOrNull() ?: return
        val ok = runCatching { MgbaCore.pkWideAddDerived(id, wide.baseCrc, wide.merge(found)) }
            .getOrDefault(false)
        // Logs both outcomes, including when the core refuses the derived row.
        Log.i("garromex", "game kit: EXPAND row on ${"%08x".format(wide.baseCrc)} ${if (ok) "set" else "refused"}")
    }

    /**
     * The core's field game id for the hex [crc], or OFF when the crc does
     * not parse, is zero, or the core does not know it.
     */
    fun fieldGameFor(crc: String): Int {
        val id = crc.toLongOrNull(16)?.toInt() ?: return OFF
        if (id == 0 || !runCatching { MgbaCore.pkFieldKnows(id) }.getOrDefault(false)) return OFF
        return id
    }
}
