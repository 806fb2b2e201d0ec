package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGen2
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.itemNamesEmeraldGame
import com.garromex.app.companion.data.itemNamesFireRedGame
import com.garromex.app.companion.data.localText
import com.garromex.app.companion.data.pocketLabel
import com.garromex.app.companion.data.runningEmeraldHack
import com.garromex.app.companion.data.runningFireRedHack
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.MODERN_FAMILY
import com.garromex.app.companion.ui.theme.rehued

/**
 * Null means ownItemNames() falls back to OwnItemNames.lookup.
 */
val LocalItemNames = staticCompositionLocalOf<((Int) -> String)?> { null }

// Re-hued modern bag palettes, keyed by (dark, hue, hue comes from the game skin).
private val modernBags = HashMap<Triple<Boolean, Float, Boolean>, BagPalette>()

/**
 * A translated table from localText wins, then the running hack's table, then the built-in one;
 * other games return null and use the shared names.
 */
private fun gameItemNames(game: GameKind): Map<Int, String>? = when (game) {
    GameKind.FIRERED -> localText?.items ?: runningFireRedHack?.itemsGame ?: itemNamesFireRedGame
    GameKind.EMERALD -> localText?.items ?: runningEmeraldHack?.items ?: itemNamesEmeraldGame
    else -> null
}

/** Item name from the active game's own table, falling back to the shared one. */
internal fun bagItemName(id: Int): String =
    gameItemNames(activeGame)?.get(id) ?: itemName(id)

/** Whether this game's bag draws its list labels in caps. */
private fun capsBagLabels(game: GameKind): Boolean =
    gameItemNames(game) != null || game == GameKind.HEART_AND_SOUL ||
        game == GameKind.ORANGE_ISLANDS ||
        (game.isGen2 && game != GameKind.PRISM && game != GameKind.POLISHED_CRYSTAL)

/** Caps pocket label, indexed by pocketLabel()'s slots
 *  (0 ITEMS, 4 KEY ITEMS, 1 POKé BALLS, 2 TMs & HMs, 3 BERRIES; `null` = every
 *  pocket; -1 = the favorites pocket). */
private fun capsPocketLabel(pocket: Int?): String = when {
    // Fixed strings keep "POKé" and "TMs" mixed, which uppercase() on pocketLabel() would not.
    // Index order differs from display order.
    pocket == null -> tr("ALL")
    pocket == -1 -> tr("FAVORITES")
    pocket == 0 -> tr("ITEMS")
    pocket == 4 -> tr("KEY ITEMS")
    pocket == 1 -> tr("POKé BALLS")
    pocket == 2 -> tr("TMs & HMs")
    pocket == 3 -> tr("BERRIES")
    else -> tr(pocketLabel(pocket).uppercase())
}

/**
 * Mixed-case pocket label.
 * Indexed by pocketLabel()'s slots (0 Items, 4 Key Items, 1 Poke Balls, 2
 * TMs & HMs, 3 Berries; `null` = every pocket, drawn "All"; -1 = Favorites).
 */
private fun titlePocketLabel(pocket: Int?): String = when {
    pocket == null -> tr("All")
    pocket == -1 -> tr("Favorites")
    pocket == 0 -> tr("Items")
    pocket == 4 -> tr("Key Items")
    pocket == 1 -> tr("Poke Balls")
    pocket == 2 -> tr("TMs & HMs")
    pocket == 3 -> tr("Berries")
    else -> tr(pocketLabel(pocket))
}

@Composable
internal fun ownItemNames(): (Int) -> String =
    (LocalItemNames.current ?: OwnItemNames.lookup)

val LocalHgssBag = staticCompositionLocalOf { HgssBagState() }

/**
 * Without a game hue or theme hue, the untinted base palette comes back and nothing is cached.
 */
private fun modernBag(): BagPalette {
    val base = if (OptionColors.dark) ModernBagNight else ModernBag
    val gameHue = CompanionSkins.gameHue
    val hue = gameHue ?: AppColors.theme.hue ?: return base
    // The key records whether the hue came from the game skin, because rehued() is called
    // differently in each case. Entries are never evicted.
    return modernBags.getOrPut(Triple(OptionColors.dark, hue, gameHue != null)) {
        fun tint(c: Color) = rehued(c, MODERN_FAMILY, hue, gameHue == null)
        base.copy(
            fill = tint(base.fill), divider = base.divider?.let(::tint),
            panelLayers = base.panelLayers.map { tint(it.first) to it.second },
            descLayers = base.descLayers.map { tint(it.first) to it.second },
            descFill = tint(base.descFill),
            iconBox = tint(base.iconBox), iconBoxEdge = tint(base.iconBoxEdge),
        )
    }
}

/** Bag palette built from a PMD frame palette: the frame rings plus the fill
 *  form the panel layers, and the frame doubles as the description panel. */
private fun pmdBag(p: PmdPalette): BagPalette {
    // p.frame must be non-empty, because frame[0] and last() both read it.
    return BagPalette(
        panelLayers = p.frame + (p.fill to 0),
        panelImports = p.frame.size,
        fill = p.fill,
        divider = p.frame.last().first, // innermost frame colour
        nameColor = p.text,
        countColor = p.shadow,
        selName = p.text,
        selCount = p.shadow,
        selRing = p.name,
        descLayers = p.frame,
        descFill = p.fill,
        descText = p.text, descTextShadow = p.shadow,
        iconBox = p.fill, iconBoxEdge = p.frame[0].first,
        backdrop = null,
        frameStyle = 1,
    )
}

/**
 * PMD palettes set backdrop to null, so they never report one.
 */
internal fun hasItemsBackdrop(game: GameKind) = bagPaletteFor(game).backdrop != null
