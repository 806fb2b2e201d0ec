package com.garromex.app.companion.ui

import com.garromex.app.companion.data.GameKind

/**
 * The battle chrome look per game, with the [bandTop] and [textTop]
 * offsets it is drawn with; [XY] has both at 0.
 */
enum class DsLook(val bandTop: Int, val textTop: Int) {
    /**
     * HEARTGOLD, SOULSILVER and PLATINUM share 0x90/0x92; the two Unova looks differ only in
     * bandTop.
     */
    HEARTGOLD(0x90, 0x92),
    SOULSILVER(0x90, 0x92),
    PLATINUM(0x90, 0x92),
    UNOVA(0x91, 0x95),
    UNOVA2(0x92, 0x95),
    XY(0, 0),
    ;

    companion object {
        /** The look for [game]; any other game, or none, gets [HEARTGOLD]. */
        fun of(game: GameKind?): DsLook = when (game) {
            GameKind.SOULSILVER -> SOULSILVER
            GameKind.PLATINUM -> PLATINUM
            GameKind.BLACK, GameKind.WHITE -> UNOVA
            GameKind.BLACK2, GameKind.WHITE2 -> UNOVA2
            // Six game kinds share the XY look and its zero offsets.
            GameKind.POKEMON_X, GameKind.POKEMON_Y,
            GameKind.POKEMON_OMEGA_RUBY, GameKind.POKEMON_ALPHA_SAPPHIRE,
            GameKind.POKEMON_SUN, GameKind.POKEMON_MOON -> XY
            else -> HEARTGOLD
        }
    }
}
