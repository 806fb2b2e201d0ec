package com.garromex.app.companion.data

/** The move sidecars that [NdsArt] extracts from a DS cart (moves.bin and its effects file). */
object DsMoveStats {
    /** The effects sidecar written beside the move-stats file [statsPath]: "x/moves.bin" gives "x/moves_effects.bin". */
    fun effectsPath(statsPath: String): String = statsPath.removeSuffix(".bin") + "_effects.bin"
}
