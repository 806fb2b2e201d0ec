package com.garromex.app.companion.data

import okio.FileSystem

/** The move sidecars that [NdsArt] extracts from a DS cart (moves.bin and its effects file). */
object DsMoveStats {
    /** The effects sidecar written beside the move-stats file [statsPath]: "x/moves.bin" gives "x/moves_effects.bin". */
    fun effectsPath(statsPath: String): String = statsPath.removeSuffix(".bin") + "_effects.bin"

    /** A move's DS effect row: its effect number, packed hit range and signed drain percentage. */
    class Effect(val number: Int, val hits: Int, val drain: Int)

    private class Loaded(val path: String, val stats: ByteArray, val effects: ByteArray?)

    @Volatile private var loaded: Loaded? = null
    /** The extraction count at the last failed look, so a missing sidecar is looked for again only after new art. */
    @Volatile private var missedAt: Pair<String, Int>? = null

    /**
     * The moves.bin that [NdsArt.extractTo] writes for the active game; null for the loaded hacks,
     * for which it writes none (as in [NdsArt.readHackMoveEffects], a hack counts as loaded when its
     * data is).
     */
    private fun statsPath(): String? = when {
        activeGame == GameKind.PLATINUM -> if (RenegadePlatinum.data != null) null else "nds/platinum/moves.bin"
        activeGame.isHgss() -> if (SacredGold.data != null) null else "nds/heartgold/moves.bin"
        activeGame.isBw2() -> if (Black2Redux.data != null || BoundlessBlack2.data != null) null else "nds/black2/moves.bin"
        activeGame.isGen5() -> "nds/black/moves.bin"
        else -> null
    }

    /** Loads the active game's sidecars once; true when its move data is there. Cheap to call every sample. */
    fun load(): Boolean {
        val path = statsPath() ?: return false
        if (loaded?.path == path) return true
        val tick = RomArt.updates.value
        if (missedAt == path to tick) return false
        val stats = RomArt.file(path)?.let { runCatching { FileSystem.SYSTEM.read(it) { readByteArray() } }.getOrNull() }
        if (stats == null) { missedAt = path to tick; return false }
        val effects = RomArt.file(effectsPath(path))?.let { runCatching { FileSystem.SYSTEM.read(it) { readByteArray() } }.getOrNull() }
        loaded = Loaded(path, stats, effects)
        return true
    }

    /** True when the active game's move data has been loaded. */
    fun known(): Boolean = loaded?.path?.let { it == statsPath() } == true

    /**
     * Move [id]'s accuracy, PP and priority from the loaded moves.bin (bytes id*4..id*4+2); null
     * when none is loaded or the id is outside it. The sidecar holds no effect name or chance, so
     * those stay "" and 0.
     */
    fun stats(id: Int): MoveStats? {
        val s = loaded?.takeIf { known() }?.stats ?: return null
        if (id <= 0 || id * 4 + 2 >= s.size) return null
        return MoveStats("", s[id * 4].toInt() and 0xFF, s[id * 4 + 1].toInt() and 0xFF, 0, s[id * 4 + 2].toInt())
    }

    /** Whether move [id] is physical in the active DS game, by [moveKind]'s per-move category. */
    fun physical(id: Int): Boolean = moveKind(MoveView("", "", 0, 0, id = id)) == MoveKind.PHYSICAL

    /** The effects sidecar's row of move [id] (its battle effect is [fx]); null when none is loaded. */
    fun effect(id: Int): Effect? {
        val l = loaded?.takeIf { known() } ?: return null
        val e = l.effects ?: return null
        if (id <= 0 || id * 4 + 3 >= e.size) return null
        val number = u16le(e, id * 4)
        return Effect(number, e[id * 4 + 2].toInt() and 0xFF, e[id * 4 + 3].toInt())
    }
}
