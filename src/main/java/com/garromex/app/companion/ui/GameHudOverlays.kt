package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garromex.app.Prefs
import com.garromex.app.companion.CompanionAchievements
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.FieldHudStyle
import com.garromex.app.companion.PokemonPicturesSwitch
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.hasData

import kotlinx.coroutines.delay

/** The Pokédex tables for the field HUD's Pokémon pictures, or `null` when the pictures switch is
 *  unavailable, the pictures preference is off, or the running game isn't offered pictures. */
internal fun fieldHudPokemonPictures(
    snapshot: SnapshotView,
    prefs: Prefs,
): PokedexTables? = snapshot.pokedex?.tables?.takeIf {
    // A negative switch version counts as unavailable. All three checks must pass, or no tables
    // are returned even when the snapshot carries them.
    PokemonPicturesSwitch.version >= 0 && prefs.pokemonPictures &&
      pokemonPicturesOffered(snapshot.game)
}

/** The game-HUD alert cluster: the spoiler ask, the achievement pop-ups, the item toast (when
 *  [showToast]) and, until the companion has been seen, the achievement indicators. The top offset
 *  is [dp] when given, else [fallbackPx]; the indicators sit [indicatorPx] above the bottom edge. */
@Composable
internal fun GameOverlayAlerts(
    snapshot: SnapshotView,
    achievements: CompanionAchievements?,
    showToast: Boolean,
    toastSlot: Int,
    fallbackPx: Int,
    indicatorPx: Int,
    spoilerAsk: Boolean = true,
    spoilerReady: Boolean = false,
    dp: Dp? = null,
    modifier: Modifier = Modifier,
) = BoxWithConstraints(modifier.fillMaxSize()) {
    // Below 600dp wide the ask card widens to almost the full HUD width.
    val narrow = maxWidth < 600.dp
    val density = LocalDensity.current
    // An explicit [dp] wins over [fallbackPx]. Pixels convert at the current density, e.g. 48px at
    // density 2 gives 24dp.
    val topOffset = dp ?: density.run { fallbackPx.toDp() }
    val indicatorBottom = density.run { indicatorPx.toDp() }
    // The ask card, pop-ups and toast share this top padding, so they all start at the same
    // height, e.g. 24dp offset gives 32dp.
    val fromTop = 8.dp + topOffset

    // The ask card takes 94% of the HUD width on narrow windows, 54% on wide ones.
    SpoilerAskHost(
        spoilerAsk,
        spoilerReady,
        false,
        Modifier.padding(top = fromTop),
        Modifier.width(maxWidth * (if (narrow) 0.94f else 0.54f)),
        maxWidth,
    )
    AchievementPopupHost(
        achievements,
        Modifier.padding(top = fromTop),
        onGameHud = true,
    )
    // Polled, since the companion route keeps no observable state.
    val companionSeen by produceState(initialValue = true) {
        // Starting at true keeps the indicators hidden until the first read. The loop ends only
        // when produceState cancels it as this leaves composition.
        while (true) {
            value = AchievementPopupRoute.companionSeen()
            // The indicators can lag the route by up to half a second.
            delay(500)
        }
    }

    if (showToast) ItemToastHost(
        snapshot.items,
        snapshot.connected,
        snapshot.hasData,
        toastSlot,
        snapshot.frameCounter,
        Modifier.align(Alignment.TopCenter).padding(top = fromTop),
        snapshot.inBattle,
    )
    // The bottom padding is [indicatorPx] plus 8dp, e.g. 32px at density 2 gives 24dp.
    if (!companionSeen) AchievementIndicators(
        achievements,
        Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = indicatorBottom + 8.dp),
    )
}
