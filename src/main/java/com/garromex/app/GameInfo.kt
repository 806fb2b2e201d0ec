package com.garromex.app

import com.garromex.app.companion.data.BlockedGame

/**
 * Description of one game: its title and info sections, plus optional
 * catalog metadata.
 */
class GameInfo(
    val title: String,
    val sections: List<Section>,
    val supportUrl: String? = null,
    /**
     * Best-effort SHA-1; not guaranteed to be the canonical one. Null when
     * it is not available.
     */
    val bestEffortSha1: String? = null,
    /** The pick a device targets; null when absent. */
    val gamePick: GamePick? = null,
    /** Non-null when the game is blocked. */
    val blocked: BlockedGame? = null,
    /** Identifier of the official kit, if any. */
    val officialKit: String? = null,
) {
    /**
     * One installable variant: its SHA-1, its game code and the version
     * currently in use, if known.
     */
    class GamePick(
        val sha1: String,
        val gameCode: String,
        val current: String?,
    )

    /**
     * A titled group of rows. Rows are a List of Pairs rather than a Map, so they keep their order
     * and may repeat a first string.
     */
    class Section(
        val title: String,
        val rows: List<Pair<String, String>>,
    )
}
