package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.DarkModeSetting
import com.garromex.app.companion.ui.theme.LookImportError
import com.garromex.app.companion.ui.theme.TabBarPlace

// ════════════════════════════════════════════════════════════════════════════
//  THE SAVE-AS-A-THEME STEP
// ════════════════════════════════════════════════════════════════════════════

/**
 * Keep the look just made as a theme of its own. One button, and a line that says how it went.
 * Shows nothing when the wizard cannot save a theme.
 */
@Composable
private fun SaveAsTheme(wizard: CustomizeWizard, metrics: GbaTextMetrics, smallMetrics: GbaTextMetrics) {
    if (!wizard.canSaveTheme) return

    // Held with remember, so it survives recomposition but not a configuration change. Because of
    // the early return above, hiding the step drops it, and the step comes back with no message.
    var saved by remember { mutableStateOf<String?>(null) }

    Spacer(Modifier.height(metrics.u * 6))
    WizardHeading(tk("SAVE AS A THEME"), metrics)
    GbaText(
        text = tr("Keep this look as a theme of your own, to wear again or share."),
        color = OptionColors.muted, shadow = OptionColors.mutedShadow,
        metrics = smallMetrics,
        modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u * 2),
        maxLines = Int.MAX_VALUE,
    )

    // runCatching catches anything saveAsTheme throws. A LookImportError shows its own English
    // text, with its arg filled in when it has one. Any other failure shows the generic line.
    OptionButton(
        label = tk("SAVE AS A THEME"),
        metrics = metrics,
        onClick = {
            val made = runCatching { wizard.saveAsTheme() }
            saved = made.fold(
                onSuccess = { look -> tr("Saved as {0}. It's in THEME's list.", tr(look.label)) },
                onFailure = { error ->
                    (error as? LookImportError)?.let { importError ->
                        importError.arg?.let { tr(importError.en, it) } ?: tr(importError.en)
                    } ?: tr("Couldn't save it")
                },
            )
        },
        modifier = Modifier.fillMaxWidth().height(metrics.rowHeight * 1.2f),
    )

    saved?.let {
        GbaText(
            text = it,
            color = OptionColors.value,
            shadow = OptionColors.valueShadow,
            metrics = smallMetrics,
            modifier = Modifier.padding(horizontal = metrics.u * 2, vertical = metrics.u * 2),
            maxLines = Int.MAX_VALUE,
        )
    }
}

// ════════════════════════════════════════════════════════════════════════════
//  What each step is showing, drawn rather than pictured
// ════════════════════════════════════════════════════════════════════════════

/**
 * The dark-mode setting, drawn as a tile: light, dark, or split half light and half dark, each
 * half with a few lines of text in its own colour.
 */
private fun DrawScope.drawDarkTile(setting: DarkModeSetting, pixel: Float) {
    val sun = Color(0xFFF4F4F0)
    val moon = Color(0xFF262B34)
    drawPixelRoundRect(color = Color(0xFF4A4F5A), cornerCell = pixel * 3, pixel = pixel)
    // This leaves a 1-pixel frame on every side. At width 40 and pixel 2, the fill starts at 2 and
    // is 36 wide.
    val insetSize = Size(size.width - 2 * pixel, size.height - 2 * pixel)
    when (setting) {
        DarkModeSetting.OFF -> { // Light only
            drawRect(sun, Offset(pixel, pixel), insetSize)
            drawDarkTileLines(Color(0xFF8C8C94), pixel, pixel, size.width - pixel)
        }
        DarkModeSetting.ON -> { // Dark only
            drawRect(moon, Offset(pixel, pixel), insetSize)
            drawDarkTileLines(Color(0xFFCDD1D9), pixel, pixel, size.width - pixel)
        }
        DarkModeSetting.AUTO -> { // Half light, half dark
            // At width 40 and pixel 2, mid is 20, so the light half spans 2–20 and the dark half
            // spans 20–38.
            val mid = size.width / 2f
            drawRect(sun, Offset(pixel, pixel), Size(mid - pixel, insetSize.height))
            drawRect(moon, Offset(mid, pixel), Size(mid - pixel, insetSize.height))
            drawDarkTileLines(Color(0xFF8C8C94), pixel, pixel, mid)
            drawDarkTileLines(Color(0xFFCDD1D9), pixel, mid, size.width - pixel)
        }
    }
}

/** Three lines of text across one span of the dark tile, each shorter than the one above. */
private fun DrawScope.drawDarkTileLines(color: Color, pixel: Float, from: Float, to: Float) {
    // Rows sit 6, 12 and 18 pixels down and are 2 pixels tall. Each row starts 4 pixels in and is
    // 6 pixels shorter than the one above; a 38-wide span gives 30, 24 and 18.
    repeat(3) { row ->
        drawRect(
            color,
            topLeft = Offset(from + 4 * pixel, pixel * 6 + row * pixel * 6),
            size = Size(to - from - 8 * pixel - row * pixel * 6, pixel * 2),
        )
    }
}

/**
 * Where the menus sit, drawn: a little screen with its bar of menu tabs on that edge, and the page
 * filling the rest.
 */
private fun DrawScope.drawTabPlace(
    place: TabBarPlace,
    compact: Boolean,
    paper: Color,
    well: Color,
    band: Color,
    pixel: Float,
) {
    drawPixelRoundRect(color = well, cornerCell = pixel * 3, pixel = pixel)

    // The bar, thinner when compact.
    val thickness = if (compact) pixel * 5 else pixel * 9
    val four = Color(0xFFFFFFFF).copy(alpha = 0.85f)
    val bar = when (place) {
        TabBarPlace.BOTTOM -> Rect(3 * pixel, size.height - thickness - 3 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.TOP -> Rect(3 * pixel, 3 * pixel, size.width - 3 * pixel, thickness + 3 * pixel)
        // Side bars are 1.4 times the thickness, so a full bar is 12.6 pixels wide instead of 9.
        TabBarPlace.LEFT -> Rect(3 * pixel, 3 * pixel, thickness * 1.4f + 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.RIGHT -> Rect(size.width - 3 * pixel - thickness * 1.4f, 3 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
    }
    drawRect(band, bar.topLeft, bar.size)
    // Five menu squares along the bar, the active one (in the page's colour) coming first,
    // the dimmer fills after it.
    repeat(5) { index ->
        val square = if (place.side) {
            // The bar length less 6 pixels, split five ways, leaves 1 pixel at each end and
            // between squares. For a bar 56 wide at pixel 1, each square is 10 long and they start
            // at 1, 12, 23, 34 and 45.
            val length = (bar.height - 6 * pixel) / 5
            val along = index * (length + pixel)
            Rect(bar.left + pixel, bar.top + pixel + along, bar.right - pixel, bar.top + pixel + along + length)
        } else {
            val length = (bar.width - 6 * pixel) / 5
            val along = index * (length + pixel)
            Rect(bar.left + pixel + along, bar.top + pixel, bar.left + pixel + along + length, bar.bottom - pixel)
        }
        // Every square after the first is white at 0.55 alpha, which replaces the 0.85 on four.
        drawRect(if (index == 0) paper else four.copy(alpha = 0.55f), square.topLeft, square.size)
    }

    // The rest of the little screen, on the far side of the bar.
    val page = when (place) {
        TabBarPlace.BOTTOM -> Rect(3 * pixel, 3 * pixel, size.width - 3 * pixel, bar.top - 2 * pixel)
        TabBarPlace.TOP -> Rect(3 * pixel, bar.bottom + 2 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.LEFT -> Rect(bar.right + 2 * pixel, 3 * pixel, size.width - 3 * pixel, size.height - 3 * pixel)
        TabBarPlace.RIGHT -> Rect(3 * pixel, 3 * pixel, bar.left - 2 * pixel, size.height - 3 * pixel)
    }
    drawRect(paper, page.topLeft, page.size)
}

/**
 * How the four menu tabs are shown, drawn: each tab with a word bar, a coloured icon, or a plain
 * icon in the ink colour.
 */
private fun DrawScope.drawTabShow(
    art: WizardArt.TabShow,
    paper: Color,
    ink: Color,
    band: Color,
    pixel: Float,
) {
    drawPixelRoundRect(color = band, cornerCell = pixel * 3, pixel = pixel)
    // One colour per tab, indexed by slot, so this needs at least four entries.
    val cells = listOf(
        Color(0xFFE85A4A),
        Color(0xFF3C88E0),
        Color(0xFF40B048),
        Color(0xFFE0A010),
    )
    // There is a 2-pixel margin at each end and 2 pixels between slots. For width 90 at pixel 2,
    // slot is 17.5 and the slots start at 4, 25.5, 47 and 68.5.
    val slot = (size.width - pixel * 5 * 2) / 4
    val box = size.height - pixel * 8
    repeat(4) { index ->
        val left = pixel * 2 + index * (slot + pixel * 2)
        drawRect(paper, Offset(left, pixel * 4), Size(slot, box))
        // art.plain matters only with icons. The word bar is centred, with 0.18+0.64+0.18 across
        // and 0.42+0.16+0.42 down.
        when {
            art.icons -> {
                val mark = minOf(slot, box) * 0.6f
                drawRect(
                    if (art.plain) ink else cells[index],
                    Offset(left + (slot - mark) / 2, pixel * 4 + (box - mark) / 2),
                    Size(mark, mark),
                )
            }
            else -> drawRect(ink, Offset(left + slot * 0.18f, pixel * 4 + box * 0.42f), Size(slot * 0.64f, box * 0.16f))
        }
    }
}

/** Four game hues, drawn as round marks spread evenly across the tile. */
private fun DrawScope.drawGameHues(pixel: Float) {
    val hues = listOf(
        Color(0xFFE0A81C), Color(0xFF2FA86A), Color(0xFFE8742C), Color(0xFF4A5868),
    )
    // Marks are capped at 80% of the height and at width/(n+1), and the leftover is shared among
    // n+1 gaps. At 100×30, side is 20 and gap is 4.
    val side = minOf(size.height * 0.8f, size.width / (hues.size + 1))
    val gap = (size.width - side * hues.size) / (hues.size + 1)
    hues.forEachIndexed { index, colour ->
        drawPixelRoundRect(
            color = colour,
            topLeft = Offset(gap + index * (side + gap), (size.height - side) / 2f),
            size = Size(side, side),
            cornerCell = side / 2f,
            pixel = pixel,
        )
    }
}
