/*
 * Holds fixed colour sets for drawing a ball, one per game, and picks one from a GameKind. Each
 * set is an immutable value built once in the companion object. forHud maps each game to a set,
 * and forGame reuses that mapping for every game except Y, so the two lookups give different
 * results only for Y.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.GameKind

/**
 * Per-game ball palette: the outline, the rim, tab and back gradient pairs and the
 * equator [stripe]. [GREEN] uses the base [XyColors]; the other games carry their own.
 */
class XyTint internal constructor(
    val outline: Color,
    val rimTop: Color,
    val rimBottom: Color,
    val tabTop: Color,
    val tabBottom: Color,
    val backTop: Color,
    val backBottom: Color,
    val stripe: Color = XyColors.stripe,
) {
    companion object {
        /**
         * Leaves stripe at its default, so every GREEN colour, the stripe included, comes from
         * XyColors.
         */
        val GREEN = XyTint(
            outline = XyColors.outline,
            rimTop = XyColors.rimTop, rimBottom = XyColors.rimBottom,
            tabTop = XyColors.tabTop, tabBottom = XyColors.tabBottom,
            backTop = XyColors.backTop, backBottom = XyColors.backBottom,
        )
        /**
         * RED also omits stripe, so its equator uses XyColors.stripe while its other six colours
         * are its own.
         */
        val RED = XyTint(
            outline = Color(0xFFA0222C),
            rimTop = Color(0xFFF7A9AC), rimBottom = Color(0xFFD24F5A),
            tabTop = Color(0xFFF29A9F), tabBottom = Color(0xFFB02A36),
            backTop = Color(0xFFE6B8BB), backBottom = Color(0xFFC9939A),
        )
        val RUBY = XyTint(
            outline = Color(0xFF8E1B22),
            rimTop = Color(0xFFF4A3A6), rimBottom = Color(0xFFCB3B45),
            tabTop = Color(0xFFF08A90), tabBottom = Color(0xFFA51F2B),
            backTop = Color(0xFFE9CBCB), backBottom = Color(0xFFCB9DA1),
            stripe = Color(0xFFB07C82)
        )
        val SAPPHIRE = XyTint(
            outline = Color(0xFF1E4FA0),
            rimTop = Color(0xFFA8CCF4), rimBottom = Color(0xFF4E86D0),
            tabTop = Color(0xFF8EBCF0), tabBottom = Color(0xFF2A64B8),
            backTop = Color(0xFFC6DBF0), backBottom = Color(0xFF97B9DB),
            stripe = Color(0xFF7C9CC2)
        )
        /**
         * SUN and MOON use the same back gradient and stripe values, so only their outline, rim
         * and tab colours tell them apart.
         */
        val SUN = XyTint(
            outline = Color(0xFFB2560A),
            rimTop = Color(0xFFFFD39A), rimBottom = Color(0xFFF0952E),
            tabTop = Color(0xFFFFC070), tabBottom = Color(0xFFD9700E),
            backTop = Color(0xFFB9F0F2), backBottom = Color(0xFF6CC4E4),
            stripe = Color(0xFF4FA9CC)
        )
        val MOON = XyTint(
            outline = Color(0xFF2A3B90),
            rimTop = Color(0xFFA9B4F4), rimBottom = Color(0xFF5768E3),
            tabTop = Color(0xFF8E9BEE), tabBottom = Color(0xFF435CB7),
            backTop = Color(0xFFB9F0F2), backBottom = Color(0xFF6CC4E4),
            stripe = Color(0xFF4FA9CC)
        )

        /** HUD palette per game; unknown or null games fall back to [GREEN]. */
        fun forHud(game: GameKind?): XyTint = when (game) {
            // Y gets RED here, but forGame returns GREEN for Y, so Y's HUD palette and chrome
            // palette differ.
            GameKind.POKEMON_Y -> RED
            GameKind.POKEMON_OMEGA_RUBY -> RUBY
            GameKind.POKEMON_ALPHA_SAPPHIRE -> SAPPHIRE
            GameKind.POKEMON_SUN -> SUN
            GameKind.POKEMON_MOON -> MOON
            else -> GREEN
        }

        /** Chrome palette: Y keeps the base [GREEN], every other game follows [forHud]. */
        fun forGame(game: GameKind?): XyTint =
            if (game == GameKind.POKEMON_Y) GREEN else forHud(game)
    }
}
