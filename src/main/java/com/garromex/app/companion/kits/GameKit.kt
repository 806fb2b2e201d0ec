package com.garromex.app.companion.kits

import com.garromex.app.companion.data.BoundlessBlack2
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.NativeConfig

/**
 * A Game Kit: the game it matches plus the payloads it carries.
 */
data class GameKit(
    val info: KitInfo,
    val game: KitGame,
    val config: NativeConfig?,
    val baseKey: String?,
    val official: Boolean,
    /** The family this kit drives — defaults to the one matching the game's engine. */
    val kind: GameKind =
        if (game.engine == KitEngine.FIRERED) GameKind.FIRERED else GameKind.EMERALD,
    val pictures: Map<String, ByteArray> = emptyMap(),
    val minApp: String? = null,
    val wide: KitWide? = null,
    val names: KitNames? = null,
    val features: KitFeatures? = null,
    val ds: KitDs? = null,
    val boundless: BoundlessBlack2.Build? = null,
    /** The per-build variants grouped under this kit. Empty when there is no variant. */
    val builds: List<GameKit> = emptyList(),
    val tag: String? = null,
) {
    /** This game (when it declares any hash) plus its builds — what ROM matching runs against. */
    fun matchable(): List<GameKit> = listOfNotNull(if (game.sha1s.isEmpty() && game.crc32s.isEmpty()) null else this.copy(builds = emptyList())) + builds
}
