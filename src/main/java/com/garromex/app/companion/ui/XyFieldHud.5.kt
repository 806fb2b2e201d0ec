package com.garromex.app.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import kotlin.math.max

private val WILD_BUTTON = XyAction(
    tk("WILD"), Color(0xFF8ED870), Color(0xFF3C9A30), Color(0xFF3FA034), Color(0xFF1C3814),
)
private val TOUCH_BUTTON = XyAction(
    tk("TOUCH"), Color(0xFFF6BE62), Color(0xFFE08A24), Color(0xFFE0922C), Color(0xFF4A2A0E),
)
private val COMPANION_BUTTON = XyAction(
    tk("COMPANION"), Color(0xFFE8E8E8), Color(0xFF9A9A9A), Color(0xFF8A8A8A), Color(0xFF2A2A2A),
)

@Composable
fun XyFieldHud(
    snapshot: SnapshotView,
    shown: Boolean,
    rect: Rect?,
    modifier: Modifier = Modifier,
    wildRows: List<XyWildRow> = emptyList(),
    spot: XyMapSpot? = null,
    hideBottom: Boolean = false,
    use: ItemUse? = null,
    onTouch: (() -> Unit)? = null,
    onCompanion: (() -> Unit)? = null,
    onHide: () -> Unit = {},
    onPanelChanged: (Boolean) -> Unit = {},
    wildOn: Boolean = false,
    mapOn: Boolean = false,
    partFilter: (FieldHudPart) -> Boolean = { true },
) {
    // Picked once, when first composed; wildOn wins over mapOn, and later changes to either flag
    // do not reopen a panel.
    var panel by remember {
        mutableStateOf(
            when {
                wildOn -> XyPanel.WILD
                mapOn -> XyPanel.MAP
                else -> null
            },
        )
    }
    var summaryPage by remember { mutableIntStateOf(0) }
    val hudFade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(200),
        label = "xyHud",
    )
    // Hiding the HUD closes any open panel and reports it, so the panel is not still open when the
    // HUD fades back in.
    LaunchedEffect(shown) {
        if (!shown && panel != null) { panel = null; onPanelChanged(false) }
    }

    // Switches the open panel (null closes it) and reports whether one is open.
    fun open(next: XyPanel?) {
        // Only opening a panel calls onHide; closing with null does not.
        if (next != null) onHide()
        panel = next
        onPanelChanged(next != null)
    }

    // Nothing is laid out until the viewport rectangle is known.
    val geom = rect ?: return
    // Once the fade-out finishes, nothing is composed; the effect above has already closed any
    // panel.
    if (hudFade == 0f) return
    // With a viewport 480 px tall and 800 px wide at density 1, min below is max(2, 2.2) = 2.2,
    // under the width cap 800 / 268.5 ≈ 2.98.
    val density = LocalDensity.current
    // Scale unit from the viewport height, at least 2.2 dp, capped by the viewport width.
    val min = minOf(max(geom.height / 240f, 2.2f * density.density), geom.width / 268.5f)
    // Gap between the HUD elements and the viewport edge.
    val inset = 5f * min
    val tint = XyTint.forHud(snapshot.game)

    Box(modifier.fillMaxSize().graphicsLayer { alpha = hudFade }) {
        // Hides faster (120 ms) than it returns (220 ms).
        val bottomFade by animateFloatAsState(
            targetValue = if (hideBottom) 0f else 1f,
            animationSpec = tween(if (hideBottom) 120 else 220),
            label = "xyHudBottom",
        )
        // Party box — bottom-left of the viewport.
        val pad = 2f * min
        val gap = min * 0.5f
        val cellW = 25f * min
        val cellH = 30f * min
        val labelSize = 6f * min
        val infoWidth = 4f * min + (inset + cellW + labelSize)

        // At most six slots; if the filter drops the party, the box is skipped entirely.
        val party = if (partFilter(FieldHudPart.PARTY)) snapshot.party.take(6) else emptyList()
        if (party.isNotEmpty() && bottomFade > 0f) {
            // With min = 2 and six members: 4 × 2 + 6 × 50 + 5 × 1 = 313 px wide.
            val boxW = pad * 2f + party.size * cellW + (party.size - 1) * gap
            val boxH = pad * 2f + cellH
            Box(
                Modifier
                    .offset { IntOffset((geom.left + inset).toInt(), (geom.bottom - inset - boxH).toInt()) }
                    .size(dp(density, boxW), dp(density, boxH))
                    .graphicsLayer { alpha = bottomFade },
            ) {
                // Cell backgrounds at 65% opacity.
                Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = 0.65f }) { drawXyCell(this, min, tint) }
                party.forEachIndexed { i, mon ->
                    val cellX = pad + i * (cellW + gap)
                    val cellInteraction = remember { MutableInteractionSource() }
                    Box(
                        Modifier
                            .offset { IntOffset(cellX.toInt(), pad.toInt()) }
                            .size(dp(density, cellW), dp(density, cellH))
                            // Tapping a slot opens its summary.
                            .clickable(
                                interactionSource = cellInteraction,
                                indication = null,
                                enabled = !hideBottom,
                            ) {
                                // The page is set before opening, so the summary starts on the
                                // tapped slot.
                                summaryPage = i
                                open(XyPanel.SUMMARY)
                            },
                    ) {
                        SpeciesIcon(
                            mon.iconAsset,
                            dp(density, cellH),
                            Modifier.offset { IntOffset(((cellW - 30f * min) / 2f).toInt(), (-min).toInt()) },
                        )
                        if (!mon.isEgg) {
                            // HP bar along the bottom of the cell; eggs have none.
                            Canvas(Modifier.fillMaxSize()) {
                                drawXyMiniHp(this, Rect(2.5f * min, size.height - 4.5f * min, size.width - 2.5f * min, size.height - min), mon.hp, mon.maxHp)
                            }
                        }
                        // Status tag in the top-right corner; fainted mons show FNT.
                        val tag = if (mon.hp == 0) "FNT" else mon.status
                        if (tag.isNotEmpty() && !mon.isEgg) Box(Modifier.align(Alignment.TopEnd)) { XyStatusTag(tag, inset) }
                    }
                }
            }
        }

        // Minimap; tapping it toggles the map panel.
        spot?.let { s ->
            if (partFilter(FieldHudPart.MAP) && bottomFade > 0f) {
                Box(Modifier.fillMaxSize().graphicsLayer { alpha = bottomFade }) {
                    XyMinimap(s, geom, min, tint) {
                        // Taps are ignored while the bottom row is hidden; a second tap closes the
                        // map.
                        if (!hideBottom) open(if (panel == XyPanel.MAP) null else XyPanel.MAP)
                    }
                }
            }
        }

        // Bottom-right button row: WILD · TOUCH · COMPANION.
        val actions = listOfNotNull(
            if (wildRows.isNotEmpty() && partFilter(FieldHudPart.WILD)) WILD_BUTTON to {
                open(if (panel == XyPanel.WILD) null else XyPanel.WILD)
            } else null,
            onTouch?.let { cb -> TOUCH_BUTTON to { onHide(); cb() } },
            onCompanion?.let { cb -> COMPANION_BUTTON to { onHide(); cb() } },
        )
        val buttonGap = 7f * min
        val buttonSlot = cellW + buttonGap
        actions.forEachIndexed { idx, (action, onTap) ->
            // Buttons are right-aligned; the last one sits at the inset.
            val iconX = geom.right - inset - (buttonSlot - cellW) / 2f - cellW - (actions.size - 1 - idx) * buttonSlot
            // Leaves room for the icon plus its label above the bottom inset.
            val top = geom.bottom - inset - cellW - labelSize
            if (bottomFade <= 0f) return@forEachIndexed
            Column(
                Modifier
                    .offset { IntOffset((iconX - (buttonSlot - cellW) / 2f).toInt(), top.toInt()) }
                    .width(dp(density, buttonSlot))
                    .graphicsLayer { alpha = bottomFade }
                    .clickable(interactionSource = remember(action) { MutableInteractionSource() }, indication = null, enabled = !hideBottom, onClick = onTap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Canvas(Modifier.size(dp(density, cellW))) { drawXyButton(this, action, min) }
                XyText(tr(action.word), labelSize, Color.White, Color(0xFF1E1E1E), 0.9f * min, Modifier.padding(top = dp(density, gap)))
            }
        }

        // Drawn last, so an open panel sits above the party box, minimap and buttons.
        when (panel) {
            XyPanel.WILD -> XyWildPanel(wildRows, geom, min, infoWidth, tint) { open(null) }
            // No map panel without a spot; a missing location gives an empty name.
            XyPanel.MAP -> spot?.let { XyMapPanel(it, snapshot.location?.mapSecName.orEmpty(), geom, min, infoWidth, tint) { open(null) } }
            XyPanel.SUMMARY -> {
                val metrics = rememberGbaTextMetrics(1f)
                HudSummaryPanel(
                    snapshot, summaryPage, { summaryPage = it }, metrics, use, { open(null) },
                )
            }
            null -> Unit
        }
    }
}

/**
 * All HUD sizes are computed in pixels from the viewport, so they are converted here for size
 * modifiers.
 */
private fun dp(density: Density, px: Float): Dp = with(density) { px.toDp() }
