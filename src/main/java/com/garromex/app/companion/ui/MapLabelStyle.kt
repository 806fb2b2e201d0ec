package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.GameKind as GT
import com.garromex.app.companion.data.Gen1Art
import com.garromex.app.companion.data.Gen2Art
import com.garromex.app.companion.data.PlayerLook
import com.garromex.app.companion.data.gen1Gen2Graphics
import com.garromex.app.companion.data.gen1Shin
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.runningRechargedEmerald

enum class MapLabelStyle(val width: Int, val height: Int) {
    FIRERED(120, 16),
    EMERALD(110, 30),
    GEN1(128, 8);

    // GEN1 uses a dark cursor; the GBA styles use white.
    val cursorColor: Color
        get() = if (this == GEN1) Color(0xFF181818) else Color.White

    /** The "you are here" head as a drawable asset name, or null when there is none.
     *  On the GBA styles a worn roster look's head art takes precedence over the
     *  game's own hero. [game] selects game-specific heroes; a null [game] falls
     *  through to the style's default. */
    fun headAsset(gender: Int, game: GameKind? = null): String? =
        when (this) {
            // A worn roster look replaces the hero head on the GBA styles.
            FIRERED, EMERALD -> PlayerLook.worn.value?.headArt ?: ownHeadAsset(gender, game)
            else -> ownHeadAsset(gender, game)
        }

    private fun ownHeadAsset(gender: Int, game: GameKind? = null): String? =
        when (this) {
            FIRERED -> if (gender == 1) "player_leaf" else "player_red"
            // DreamStone and Team Rocket have no standalone head.
            EMERALD -> when (game) {
                GT.DREAMSTONE, GT.TEAM_ROCKET -> null
                GT.MONOMYTH -> "player_monomyth"   // one player for both genders
                else -> if (runningRechargedEmerald) {
                    if (gender == 1) "player_may_re" else "player_brendan_re"
                } else if (gender == 1) "player_may" else when (game) {
                    GT.MARIOMON -> "player_mario"
                    else -> "player_brendan"
                }
            }
            // Order matters: a RED game with both gen1Gen2Graphics and gen1Shin set gets the
            // gen2-graphics head; BLUE skips that case and can still reach the shin head.
            GEN1 -> when {
                game == GT.CRYSTAL_CLEAR || game == GT.PRISM -> null
                // getOrNull makes a gender outside the array's range yield no head instead of
                // throwing.
                game == GT.POLISHED_CRYSTAL -> Gen2Art.POLISHED_PLAYERS.getOrNull(gender)
                game == GT.GOLD || game == GT.SILVER -> "player_gold_silver"
                (game == GT.RED || game == GT.YELLOW) && gen1Gen2Graphics ->
                    if (game == GT.RED) "player_red_gen2_graphics" else "player_yellow_gen2_graphics"
                (game == GT.RED || game == GT.BLUE) && gen1Shin -> "player_shin_red"
                game == GT.RED || game == GT.BLUE -> "player_red_blue"
                game == GT.BROWN -> "player_brown"
                game == GT.GREEN_JP -> "player_green"
                // The !! cannot fail: the condition just matched a non-null game.
                game == GT.PURE_RED || game == GT.PURE_BLUE -> "player_" + Gen1Art.pureTownMapName(game!!)
                game == GT.CRYSTAL || game == GT.CRYSTAL_LEGACY -> if (gender == 1) "player_kris" else "player_chris"
                else -> "player_yellow"
            }
        }

    companion object {
        private val EMERALD_FAMILY = setOf(
            GT.EMERALD, GT.EMERALD_SEAGLASS, GT.TMT2, GT.ROWE, GT.EMERALD_ROGUE,
            GT.HEART_AND_SOUL, GT.LAZARUS, GT.SOULGOLD, GT.GLAZED, GT.IMPERIUM,
            GT.MARIOMON, GT.WISHES, GT.DREAMSTONE, GT.TEAM_ROCKET, GT.MONOMYTH
        )

        fun of(game: GameKind): MapLabelStyle = when {
            // Checked before isGameBoyGame, so set membership decides when both would match.
            game in EMERALD_FAMILY -> EMERALD
            isGameBoyGame(game) -> GEN1
            else -> FIRERED
        }
    }
}
