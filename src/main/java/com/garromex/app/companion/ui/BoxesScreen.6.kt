package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.data.itemName
import com.garromex.app.companion.data.spriteAsset
import kotlin.math.floor

/**
 * The active mon's picture well: the well background drawn behind, then the
 * front sprite (tinted with the Game Boy paper colour on Game Boy games), or
 * the mon's icon when no front sprite is available.
 */
@Composable
private fun MonPanelWell(
    size: Float,
    night: Boolean,
    tables: PokedexTables?,
    species: Int,
    view: MonView?,
    wellModifier: Modifier
) {
    Box(
        wellModifier
            .drawBehind { pictureWell(size.dp.toPx(), night) }
            .padding((size * 5).dp)
    ) {
        // With no tables or a species of 0 or less, there is no bitmap, and the icon is shown
        // instead when a view exists.
        val bitmap: ImageBitmap? = if (tables != null && species > 0) {
            rememberFrontSprite(tables, species, view != null && view.shiny)
        } else {
            null
        }
        // activeGame is read once, so the Game Boy check and the paper colour use the same game.
        val game = activeGame
        val tint: Color? = if (isGameBoyGame(game)) OptionColors.gbPaper(game) else null
        if (bitmap == null && view != null) {
            BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val density = LocalDensity.current
                // Largest whole multiple of the 32px icon that fits, at least 1x.
                val cellPx = with(density) { minOf(maxWidth, maxHeight).toPx() }
                // The cell size is rounded down to whole 32px steps, so a 100px cell gives 3x and
                // a 96px icon; a 20px cell gives 0, which is raised to 1x, and the 32px icon then
                // overflows the cell.
                val scale = floor(cellPx / 32f).coerceAtLeast(1f)
                MonIcon(view, with(density) { (scale * 32f).toDp() })
            }
        } else {
            TrimmedSprite(bitmap, Modifier.fillMaxSize(), tint)
        }
    }
}

/**
 * The active mon's text column: shown name (with a sparkle when shiny),
 * species name, the flow row of details, and the held item if any.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MonPanelInfo(
    view: MonView?,
    fg: Color,
    bg: Color,
    suffixMetrics: GbaTextMetrics,
    size: Float,
    nameMetrics: GbaTextMetrics,
    label: String
) {
    if (view != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbaText(view.shownName, fg, bg, nameMetrics)
            // Eggs never get the sparkle, even when the shiny flag is set.
            if (view.shiny && !view.isEgg) {
                ShinySparkle(nameMetrics, Modifier.padding(start = (3 * size).dp))
            }
        }
    }
    // Eggs show only their shown name; the species line, details and held item are skipped.
    if (view != null && !view.isEgg) {
        GbaText("/" + view.name, fg, bg, suffixMetrics)
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            monPanelFlowItem(size, label, fg, bg, suffixMetrics, view, nameMetrics, this)
        }
        // A held item id of 0 means no item, so the row is left out.
        if (view.heldItemId != 0) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy((3 * size).dp)
            ) {
                ItemIcon(spriteAsset("items", view.heldItemId), suffixMetrics.lineHeight)
                GbaText(itemName(view.heldItemId), fg, bg, suffixMetrics)
            }
        }
    }
}
