package com.garromex.app.companion.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.ui.GameArt
import com.garromex.app.companion.ui.rememberArtGeneration

/** Background picture per game: its art path and whether it is tiled. The tree holds no entries. */
val GAME_BACKGROUNDS: Map<GameKind, Pair<String, Boolean>> = emptyMap()

/** The [game]'s background picture from [GAME_BACKGROUNDS], fetched again when the ROM art
 *  changes; null when the game has none or its picture is missing. */
@Composable
fun rememberGameBackground(game: GameKind): GameBackground? {
    val (path, tiled) = GAME_BACKGROUNDS[game] ?: return null
    val generation = rememberArtGeneration()
    return remember(path, generation) { GameArt.get(path)?.let { GameBackground(it, tiled) } }
}
