/*
 * Draws a game-field overlay in Jetpack Compose on top of a viewport rect. It has a party strip
 * bottom-left with HP bars and status tags, a tappable minimap top-right, a right-aligned row of
 * action buttons, and at most one open panel (wild list, map or party summary). XyFieldHud holds
 * the open-panel and summary-page state, derives a scale unit from the viewport rect, and passes
 * that unit and the game's tint to drawing helpers that build each frame from a drop shadow,
 * outline, gradient rim and face. The map views each load art through rememberXyArt, place the map
 * around an XyMapSpot, and mark the spot with a pin whose tip rests on it, or a red dot when no
 * pin art is loaded. Panel changes inside XyFieldHud go through its local open function so onHide
 * and onPanelChanged fire with each switch.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tk
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.GameKind
import com.garromex.app.companion.i18n.tr
import kotlin.math.PI
import kotlin.math.cos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.FieldHudPart
import com.garromex.app.companion.ItemUse
import com.garromex.app.companion.data.SnapshotView
import kotlin.math.max
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import kotlin.math.min
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

/** Layout constants for the field HUD. */
private val HUD_ROW_WIDTH: Dp = 268.5.dp
private const val PARTY_PANEL_ALPHA = 0.65f

// ─── XY-style action buttons ──────────────────────────────────────────────────────────────────────

private val WILD_BUTTON = XyAction(
    label = tk("WILD"),
    top = Color(0xFF8ED870),
    topSel = Color(0xFF3C9A30),
    glow = Color(0xFF3FA034),
    bottom = Color(0xFF1C3814),
    icon = null,
)

/**
 * Orange palette; drawXyGlyph compares an action against this value to choose the
 * screen-and-stylus glyph.
 */
private val TOUCH_BUTTON = XyAction(
    label = tk("TOUCH"),
    top = Color(0xFFF6BE62),
    topSel = Color(0xFFE08A24),
    glow = Color(0xFFE0922C),
    bottom = Color(0xFF4A2A0E),
    icon = null,
)

/**
 * Grey palette; since it is neither TOUCH_BUTTON nor WILD_BUTTON, drawXyGlyph gives it the
 * back-chevron glyph.
 */
private val COMPANION_BUTTON = XyAction(
    label = tk("COMPANION"),
    top = Color(0xFFE8E8E8),
    topSel = Color(0xFF9A9A9A),
    glow = Color(0xFF8A8A8A),
    bottom = Color(0xFF2A2A2A),
    icon = null,
)

// Map tab: the map art with a pulsing pin, a ME / PLACES option row and,
// when opened, an overlay list of places to point the map at.
@Composable
fun XyMapTab(
    map: XyMapSpot,
    place: String,
    kind: GameKind?,
    modifier: Modifier = Modifier,
) {
    // A null kind is passed straight to XyTint.forHud, which picks the colours for the frame and
    // tab.
    val tint = XyTint.forHud(kind)
    // Both images reload when the art generation changes, and they are null until GameArt can
    // supply them.
    val mapImage = rememberXyArt(map.asset)
    val pin = rememberXyArt(map.pin)
    // Read afresh on every composition, so the option row and list follow whatever XyMapNow holds
    // at that moment.
    val places = XyMapNow.places
    // null = my location, else an entry from [places].
    val viewing = remember(map.asset) { mutableStateOf<XyMapPlace?>(null) }
    // Eased 0 → 1 → 0 pulse that drives the pin's throb.
    val pulse by rememberLoopPhase(700, 10, true)
    // Cosine easing maps pulse 0, 0.5 and 1 to 0, 0.5 and 1, slowing the motion near both ends.
    val easedPulse = 0.5f - cos(pulse * PI.toFloat()) * 0.5f
    // Keeps the throb between 0.35 and 0.85; for example, an eased value of 0.5 gives 0.6.
    val throb = 0.35f + 0.5f * easedPulse
    // Not keyed on the map, so an open list stays open across map changes until it is dismissed or
    // a place is picked.
    val listOpen = remember { mutableStateOf(false) }
    // gm.u is the spacing unit for the option row; the overlay list builds its own default metrics
    // below.
    val gm = rememberGbaTextMetrics(1f)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Right-aligned option row, shown only when there are places to pick.
        if (places.isNotEmpty()) {
            // spacedBy with Alignment.End packs the buttons against the right edge with 3 units
            // between them.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 2 * gm.u),
                horizontalArrangement = Arrangement.spacedBy(3 * gm.u, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // ME appears only while another place is being viewed; tapping it clears the
                // choice so the stage falls back to the current location.
                if (viewing.value != null) {
                    OptionButton(tr("ME"), gm, onClick = { viewing.value = null }, highlighted = true)
                }
                // PLACES only opens the overlay; the choice itself is made by tapping a row in the
                // list.
                OptionButton(tr("PLACES"), gm, onClick = { listOpen.value = true })
            }
        }

        // weight(1f) gives the stage whatever height the option row leaves, and maxWidth and
        // maxHeight from this scope bound the map's scale.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Map art scaled into the free space, with the pin at the viewed
            // place (or at the current location when none is picked).
            XyMapStage(map, places, viewing, tint, mapImage, throb, pin, place, maxWidth, maxHeight)
        }

        // The overlay's dismiss callback and a row tap both close the list by clearing the same
        // flag.
        if (listOpen.value) {
            OptionOverlay(onDismiss = { listOpen.value = false }) {
                // These metrics use the default scale rather than gm's 1f, so row height and text
                // size may differ from the option row.
                val lgm = rememberGbaTextMetrics()
                OptionListWindow(
                    metrics = lgm,
                    modifier = Modifier.fillMaxWidth(0.7f).fillMaxHeight(0.85f),
                ) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Sorted by km, smallest first, each time the list composes; sortedBy is
                        // stable, so places with equal km keep their XyMapNow order.
                        val sorted = places.sortedBy { it.km }
                        items(sorted.size) { i ->
                            val pl = sorted[i]
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(lgm.rowHeight)
                                    .soundClickable {
                                        // The place is chosen first and the list is then closed,
                                        // so the stage recomposes already pointing at the new
                                        // place.
                                        viewing.value = pl
                                        listOpen.value = false
                                    }
                                    .padding(horizontal = 4 * lgm.u),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The place name is drawn in the option colours with its shadow,
                                // vertically centred at the row's start.
                                GbaText(
                                    text = pl.name,
                                    color = OptionColors.label,
                                    shadow = OptionColors.labelShadow,
                                    metrics = lgm,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fits the map art plus a four-unit frame into the constraints, then draws the frame, backdrop, a
 * pulsing focus ring and the spot marker on one Canvas, with a name tab over the top-left corner.
 * Taps are turned back into map coordinates and select the first place whose rectangle contains
 * them. The selected state is shared with the caller, which can clear it. When the computed scale
 * is not positive, nothing is drawn.
 */
@Composable
private fun BoxWithConstraintsScope.mapCanvasContent(
    f: XyMapSpot,
    places: List<XyMapPlace>,
    selected: MutableState<XyMapPlace?>,
    tint: XyTint,
    bg: ImageBitmap?,
    alphaF: Float,
    selectedSprite: ImageBitmap?,
    idle: String,
) {
    val d = LocalDensity.current
    // Largest scale at which the map with its frame fits the available space, with a margin.
    val maxWPx = d.run { maxWidth.toPx() }
    val maxHPx = d.run { maxHeight.toPx() }
    // The +8 covers the four-unit frame on each side, and the height reserves 14 further map
    // units. Margins of 6% and 10% are kept. Example: 300×200 px free and a 142×100 map give
    // min(300·0.94/150, 200·0.90/122) = min(1.88, 1.475), so s = 1.475.
    val s = minOf(maxWPx * 0.94f / (f.mapW + 8), maxHPx * 0.90f / (f.mapH + 8 + 14))
    // Zero-size constraints give s = 0, and the function then returns without composing anything.
    if (s <= 0f) return
    // fr is the frame thickness in pixels, so the box is the scaled map plus one frame on each
    // side.
    val fr = 4f * s
    val cw = f.mapW * s + 2 * fr
    val ch = f.mapH * s + 2 * fr
    // Pixel sizes go back through the density to dp, so the Canvas gets exactly cw × ch pixels.
    Box(modifier = Modifier.size(d.run { (cw).toDp() }, d.run { (ch).toDp() }), contentAlignment = Alignment.TopStart) {
      // Keyed on places and s so the tap handler restarts with the current list and scale; fr is
      // derived from s, so it stays in step.
      Canvas(modifier = Modifier.fillMaxSize().pointerInput(places, s) {
        // A tap selects the first place whose rect, in map coordinates, contains it.
        detectTapGestures { tap: Offset ->
          val mx = (tap.x - fr) / s
          // Example: with s = 2, a tap at (fr+100, fr+40) px becomes map point (50, 20).
          val my = (tap.y - fr) / s
          // Each place rectangle is centred on its x and y. On overlap, the earlier place in the
          // list wins.
          val hit = places.firstOrNull { p -> mx in p.x - p.w / 2..p.x + p.w / 2 && my in p.y - p.h / 2..p.y + p.h / 2 }
          // A tap outside every place rectangle leaves the current selection unchanged.
          if (hit != null) { selected.value = hit }
        }
      }, onDraw = {
        val bevel = CornerRadius(8f * s)
        // Frame: drop shadow, outline and a gradient rim, then the dark screen area.
        drawRoundRect(
          color = Color.Black.copy(alpha = 0.30f),
          topLeft = Offset(0f, 1.5f * s), size = size, cornerRadius = bevel,
        )
        drawRoundRect(color = tint.outline, cornerRadius = bevel)
        val inset = 1.2f * s
        val fill = Rect(inset, inset, size.width - inset, size.height - inset)
        drawRoundRect(
          brush = Brush.verticalGradient(listOf(tint.rimTop, tint.rimBottom), startY = fill.top, endY = fill.bottom),
          topLeft = fill.topLeft, size = fill.size, cornerRadius = CornerRadius(7f * s),
        )
        val screen = Rect(fr, fr, size.width - fr, size.height - fr)
        drawRect(color = Color(0xFF3C7FC0), topLeft = screen.topLeft, size = screen.size)
        // Map backdrop, if loaded.
        bg?.let { drawImage(it, dstOffset = IntOffset(screen.left.toInt(), screen.top.toInt()), dstSize = IntSize(screen.width.toInt(), screen.height.toInt())) }
        // Focus ring around the selected place, or around the spot when nothing is selected.
        val sp = selected.value
        val px = sp?.x ?: f.x
        val py = sp?.y ?: f.y
        val pw = maxOf(sp?.w ?: f.w, 8f) * s
        val ph = maxOf(sp?.h ?: f.h, 8f) * s
        val focus = Offset(screen.left + px * s, screen.top + py * s)
        drawRoundRect(color = Color(0xFFFF8A1E).copy(alpha = alphaF),
          topLeft = Offset(focus.x - pw / 2, focus.y - ph / 2), size = Size(pw, ph),
          cornerRadius = CornerRadius(minOf(pw, ph) / 2), style = Stroke(1.6f * s))
        val cx = screen.left + f.x * s
        val cy = screen.top + f.y * s
        if (selectedSprite != null) {
          // The sprite is 24 map units square. Its top sits 0.92 of its height above the spot, so
          // the tip rests on the spot and the bottom 8% hangs below it.
          val iso = 24f * s
          val iso0 = IntOffset((cx - iso / 2).toInt(), (cy - 0.92f * iso).toInt())
          val isoW = iso.toInt()
          // Offsets and sizes are truncated to whole pixels, so the sprite can land up to a pixel
          // off the spot.
          drawImage(selectedSprite, dstOffset = iso0, dstSize = IntSize(isoW, isoW))
        } else {
          // Without sprite art, a red dot three map units across marks the spot.
          drawCircle(color = Color(0xFFE83030), radius = 3f * s, center = Offset(cx, cy))
        }
      })
      // The selected place's name wins over idle; an empty result hides the tab entirely.
      val name = selected.value?.name ?: idle
      if (name.isNotEmpty()) {
        // Place label on a tab just above the top-left of the frame.
        Box(
          modifier = Modifier.offset { IntOffset((8f * s).toInt(), (-6f * s).toInt()) }
            .height(d.run { (13f * s).toDp() }),
          contentAlignment = Alignment.CenterStart,
        ) {
          // The tab shape fills the box, whose width comes from the padded text laid out on top of
          // it.
          Canvas(modifier = Modifier.matchParentSize()) { drawXyTab(tint) }
          // The spaces around the name and the horizontal padding widen the tab beyond the text's
          // own width.
          XyText(" $name ", 8f * s, Color.White, Color.Black, 0.7f * s, modifier = Modifier.padding(horizontal = d.run { (3f * s).toDp() }))
        }
      }
    }
}

// Draws the XY map window: the map asset cropped around a spot, with a pin image or a fallback circle at the spot.

/** Optional XY map window: the cropped map asset plus the clean live pin/circle overlay. */
@Composable
fun XyMapWindow(map: XyMapSpot, modifier: Modifier = Modifier, viewSpan: Float = 140f) {
    // Either image can be null while art is not yet available; the drawing below handles both
    // cases.
    val bg = rememberXyArt(map.asset)
    val pin = rememberXyArt(map.pin)
    Canvas(modifier = modifier) {
        // Shows viewSpan source pixels across the width, or the whole map width if that is
        // narrower. Example: 280 px wide and a span of 140 give a scale of 2, so the window covers
        // 140 source pixels across.
        val baseScale = size.width / minOf(viewSpan, map.mapW.toFloat())
        val srcW = size.width / baseScale
        val srcH = size.height / baseScale
        // The window is centred on the spot but clamped inside the map. When the map is narrower
        // than the window, the upper bound drops to 0. Example: x = 30 with srcW = 140 gives −40,
        // clamped to 0.
        val left = (map.x - srcW / 2f).coerceIn(0f, (map.mapW - srcW).coerceAtLeast(0f))
        val top = (map.y - srcH / 2f).coerceIn(0f, (map.mapH - srcH).coerceAtLeast(0f))
        // A blue base shows wherever the art is missing or does not reach.
        drawRect(Color(0xFF3C7FC0))
        if (bg != null) {
            // The source rectangle is clamped to between 1 pixel and the full map size, so a
            // degenerate window still draws at least one pixel.
            drawImage(
                image = bg,
                srcOffset = IntOffset(left.toInt(), top.toInt()),
                srcSize = IntSize(
                    srcW.toInt().coerceIn(1, map.mapW),
                    srcH.toInt().coerceIn(1, map.mapH),
                ),
                dstOffset = IntOffset.Zero,
                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            )
        }
        // The spot's position relative to the cropped window, in canvas pixels; clamping can move
        // it off-centre near map edges.
        val sx = (map.x - left) * baseScale
        val sy = (map.y - top) * baseScale
        // The pin size is 22% of the shorter canvas side, independent of map scale.
        val ps = minOf(size.width, size.height) * 0.22f
        if (pin != null) {
            drawImage(
                image = pin,
                dstOffset = IntOffset((sx - ps / 2f).toInt(), (sy - ps * 0.92f).toInt()),
                dstSize = IntSize(ps.toInt(), ps.toInt()),
            )
        } else {
            // The fallback dot's radius is 20% of the pin size.
            drawCircle(Color(0xFFE83030), radius = ps * 0.20f, center = Offset(sx, sy))
        }
    }
}


/**
 * The field overlay drawn over the viewport rect: party cells, minimap, action buttons and the
 * open panel. It fades with shown, and its bottom elements fade and stop taking taps with
 * hideBottom. partFilter can drop the party, map or wild parts. onPanelChanged reports each switch
 * made through open, and the hide effect reports false when it closes a panel.
 */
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
    // The initial panel comes from wildOn first, then mapOn. remember has no keys, so later
    // changes to those flags do not reopen a panel.
    var panel by remember {
        mutableStateOf(
            when {
                wildOn -> XyPanel.WILD
                mapOn -> XyPanel.MAP
                else -> null
            },
        )
    }
    // Index of the party member whose summary is shown; tapping a party cell sets it before
    // opening the summary panel.
    var summaryPage by remember { mutableIntStateOf(0) }
    // The whole overlay fades in and out over 200 ms.
    val hudFade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(200),
        label = "xyHud",
    )
    // Keyed on shown, so each time the HUD is hidden an open panel is closed and the listener is
    // told false.
    LaunchedEffect(shown) {
        // The panel is cleared directly here, bypassing open, so onHide is not called when hiding
        // closes a panel.
        if (!shown && panel != null) { panel = null; onPanelChanged(false) }
    }

    // Switches the open panel (null closes it) and reports whether one is open.
    fun open(next: XyPanel?) {
        // onHide runs only when a panel is opening, never when one is being closed.
        if (next != null) onHide()
        panel = next
        onPanelChanged(next != null)
    }

    // With no viewport rect nothing is drawn, but the state and effect above are still kept.
    val geom = rect ?: return
    // Once the fade reaches exactly 0, nothing is composed, so no hidden element can take taps.
    if (hudFade == 0f) return
    val density = LocalDensity.current
    // Scale unit from the viewport height, at least 2.2 dp, capped by the viewport width.
    val min = minOf(max(geom.height / 240f, 2.2f * density.density), geom.width / 268.5f)
    // Gap between the HUD elements and the viewport edge.
    val inset = 5f * min
    // The game reported by the snapshot picks the tint for every frame drawn below.
    val tint = XyTint.forHud(snapshot.game)

    // One layer alpha fades everything in the box together, panels included.
    Box(modifier.fillMaxSize().graphicsLayer { alpha = hudFade }) {
        // The bottom elements fade out faster (120 ms) than they fade back in (220 ms).
        val bottomFade by animateFloatAsState(
            targetValue = if (hideBottom) 0f else 1f,
            animationSpec = tween(if (hideBottom) 120 else 220),
            label = "xyHudBottom",
        )
        // Party box — bottom-left of the viewport.
        val pad = 2f * min
        // Every size here scales with min. Example: min = 3 gives pad 6, gap 1.5, and cells 75 ×
        // 90 px.
        val gap = min * 0.5f
        val cellW = 25f * min
        val cellH = 30f * min
        val labelSize = 6f * min
        // The width reserved beside the wild and map panels. Example: min = 3 and inset 15 give 12
        // + 15 + 75 + 18 = 120 px.
        val infoWidth = 4f * min + (inset + cellW + labelSize)

        // At most the first six party members are shown, and none when the filter rejects the
        // party part.
        val party = if (partFilter(FieldHudPart.PARTY)) snapshot.party.take(6) else emptyList()
        if (party.isNotEmpty() && bottomFade > 0f) {
            // Example: six members at min = 3 give 12 + 450 + 7.5 = 469.5 px wide and 102 px tall.
            val boxW = pad * 2f + party.size * cellW + (party.size - 1) * gap
            val boxH = pad * 2f + cellH
            // Anchored inset pixels in from the viewport's bottom-left corner.
            Box(
                Modifier
                    .offset { IntOffset((geom.left + inset).toInt(), (geom.bottom - inset - boxH).toInt()) }
                    .size(dp(density, boxW), dp(density, boxH))
                    .graphicsLayer { alpha = bottomFade },
            ) {
                // Cell backgrounds at 65% opacity.
                Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = 0.65f }) { drawXyCell(min, tint) }
                // Cells step cellW + gap apart, starting pad in from the box edge.
                party.forEachIndexed { i, mon ->
                    val cellX = pad + i * (cellW + gap)
                    // remember inside the loop is keyed by call position, so each slot index keeps
                    // its own interaction source.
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
                                // The page is set before the panel opens, so the summary starts on
                                // the tapped member.
                                summaryPage = i
                                open(XyPanel.SUMMARY)
                            },
                    ) {
                        // The icon is 30 units wide on a 25-unit cell, so the offset of (25 −
                        // 30)/2 = −2.5 units centres it with 2.5 units overhanging each side,
                        // raised by one unit.
                        SpeciesIcon(
                            mon.iconAsset,
                            dp(density, cellH),
                            Modifier.offset { IntOffset(((cellW - 30f * min) / 2f).toInt(), (-min).toInt()) },
                        )
                        // Eggs get no HP bar and, below, no status tag.
                        if (!mon.isEgg) {
                            // HP bar along the bottom of the cell; eggs have none.
                            Canvas(Modifier.fillMaxSize()) {
                                // The bar spans the cell width less 2.5 units on each side and
                                // sits one unit above the cell bottom.
                                drawXyMiniHp(Rect(2.5f * min, size.height - 4.5f * min, size.width - 2.5f * min, size.height - min), mon.hp, mon.maxHp)
                            }
                        }
                        // Status tag in the top-right corner; fainted mons show FNT.
                        val tag = if (mon.hp == 0) "FNT" else mon.status
                        // A zero-HP member shows FNT in place of its status; an empty status draws
                        // no tag.
                        if (tag.isNotEmpty() && !mon.isEgg) Box(Modifier.align(Alignment.TopEnd)) { XyStatusTag(tag, inset) }
                    }
                }
            }
        }

        // Minimap; tapping it toggles the map panel.
        spot?.let { s ->
            if (partFilter(FieldHudPart.MAP) && bottomFade > 0f) {
                // A full-size box lets XyMinimap place itself from the viewport rect while sharing
                // the bottom fade.
                Box(Modifier.fillMaxSize().graphicsLayer { alpha = bottomFade }) {
                    // Outside the HUD's hidden state, tapping the minimap toggles the map panel on
                    // and off.
                    XyMinimap(s, geom, min, tint) {
                        // While hideBottom is set the tap does nothing, matching the disabled
                        // clicks on the party cells and buttons.
                        if (!hideBottom) open(if (panel == XyPanel.MAP) null else XyPanel.MAP)
                    }
                }
            }
        }

        // Bottom-right button row: WILD · TOUCH · COMPANION.
        val actions = listOfNotNull(
            if (wildRows.isNotEmpty() && partFilter(FieldHudPart.WILD)) WILD_BUTTON to {
                // WILD is offered only when there are wild rows and the filter allows it; a tap
                // toggles its panel.
                open(if (panel == XyPanel.WILD) null else XyPanel.WILD)
            } else null,
            onTouch?.let { cb -> TOUCH_BUTTON to { onHide(); cb() } },
            onCompanion?.let { cb -> COMPANION_BUTTON to { onHide(); cb() } },
        )
        // Each button owns a slot of cellW plus the gap, and the icon is centred in that slot.
        val buttonGap = 7f * min
        // Example: min = 3 gives a 75 px icon in a 96 px slot.
        val buttonSlot = cellW + buttonGap
        // The list position sets the slot, so the last action sits nearest the right edge and
        // absent actions close the gap.
        actions.forEachIndexed { idx, (action, onTap) ->
            // Buttons are right-aligned; the last one sits at the inset.
            val iconX = geom.right - inset - (buttonSlot - cellW) / 2f - cellW - (actions.size - 1 - idx) * buttonSlot
            // The top is chosen so that icon plus label end inset pixels above the viewport
            // bottom.
            val top = geom.bottom - inset - cellW - labelSize
            // A fully faded row is skipped without composing anything.
            if (bottomFade <= 0f) return@forEachIndexed
            // Shifting left by half the spare slot width lines the column up so its centred icon
            // lands at iconX. Example: min = 3, inset 15, three actions, index 0 gives iconX =
            // right − 292.5.
            Column(
                Modifier
                    .offset { IntOffset((iconX - (buttonSlot - cellW) / 2f).toInt(), top.toInt()) }
                    .width(dp(density, buttonSlot))
                    .graphicsLayer { alpha = bottomFade }
                    .clickable(interactionSource = remember(action) { MutableInteractionSource() }, indication = null, enabled = !hideBottom, onClick = onTap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The canvas is cellW square; the button face and glyph are drawn inside it.
                Canvas(Modifier.size(dp(density, cellW))) { drawActionButton(action, min) }
                // The label is translated by tr at draw time and sits gap pixels below the icon.
                XyText(tr(action.word), labelSize, Color.White, Color(0xFF1E1E1E), 0.9f * min, Modifier.padding(top = dp(density, gap)))
            }
        }

        // Only the panel held in state is composed, and each panel's close callback routes back
        // through open(null).
        when (panel) {
            XyPanel.WILD -> XyWildPanel(wildRows, geom, min, infoWidth, tint) { open(null) }
            // The map panel needs a spot; with none it draws nothing even though panel stays MAP.
            XyPanel.MAP -> spot?.let { XyMapPanel(it, snapshot.location?.mapSecName.orEmpty(), geom, min, infoWidth, tint) { open(null) } }
            // The summary receives the page and a setter, so paging inside the panel updates
            // summaryPage here.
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
 * Converts a pixel length to dp with the current density, for sizing modifiers.
 */
private fun dp(density: Density, px: Float): Dp = with(density) { px.toDp() }

// Where the mini-map sits in the top-right corner, measured from the bezel rect.
private const val MINI_MAP_PAD = 5f
/**
 * The minimap's size is measured in scale units; unit = 3 gives 258 × 162 px.
 */
private const val MINI_MAP_WIDTH = 86f
private const val MINI_MAP_HEIGHT = 54f
/**
 * The outer corner radius of the frame; the inner radii below are smaller so the layers nest.
 */
private const val MINI_MAP_RADIUS = 7f
/**
 * The inset of the map view area from the frame edge, leaving the gradient rim visible.
 */
private const val MINI_MAP_INSET = 2.6f

/**
 * The corner radius of the clip applied to the map art inside the view area.
 */
private const val MINI_MAP_CORNER_RADIUS = 4.5f
/**
 * The rim gradient starts this many units inside the outline.
 */
private const val MINI_MAP_OVERWORLD_INSET = 0.8f
private const val MINI_MAP_OVERWORLD_RIM = 6.2f
/**
 * How far the drop shadow sits below the frame, in units.
 */
private const val MINI_MAP_SHADOW_OFFSET = 1.2f
/**
 * The pin image's side, in units.
 */
private const val MINI_MAP_PIN_SIZE = 15f
/**
 * The pin's tip sits at 92% of its height, so the image is placed that far above the spot.
 */
private const val MINI_MAP_PIN_TIP = 0.92f
/**
 * The radius of the fallback dot, in units.
 */
private const val MINI_MAP_DOT = 2.5f

/**
 * Reading value during composition subscribes the caller to later panel changes.
 */
private fun readPanel(state: MutableState<XyPanel?>): XyPanel? = state.value

private fun readIntState(state: MutableIntState): Int = state.intValue

/**
 * Does the same pixel-to-dp conversion as dp.
 */
private fun hudDp(density: Density, px: Float): Dp = with(density) { px.toDp() }

// Stores the panel, reports whether one is now open, then runs the follow-up callback.
private fun openPanel(
    onPanelChanged: (Boolean) -> Unit,
    onOpened: () -> Unit,
    panelState: MutableState<XyPanel?>,
    panel: XyPanel?,
) {
    storePanel(panelState, panel)
    onPanelChanged(panel != null)
    // The follow-up runs only after the listener has been told whether a panel is open.
    onOpened()
}

/**
 * Stores the tab first so the summary panel opens already on it, then opens that panel.
 */
private fun selectSummaryTab(
    tab: Int,
    tabState: MutableIntState,
    onPanelChanged: (Boolean) -> Unit,
    onOpened: () -> Unit,
    panelState: MutableState<XyPanel?>,
) {
    storeIntState(tabState, tab)
    openPanel(onPanelChanged, onOpened, panelState, XyPanel.SUMMARY)
}

/**
 * Centres a 30-unit-wide item over a cell of the given width and raises it by 7 units.
 */
private fun Density.summaryTabOffset(width: Float, unit: Float): IntOffset =
    IntOffset(((width - 30f * unit) / 2f).toInt(), (unit * -7f).toInt())

/**
 * Given the inner item's left edge, returns where the wider outer item must start so the inner one
 * is centred in it.
 */
private fun Density.alignedOffset(left: Float, outerWidth: Float, innerWidth: Float, top: Float): IntOffset =
    IntOffset((left - (outerWidth - innerWidth) / 2f).toInt(), top.toInt())

private fun DrawScope.drawActionButton(action: XyAction, unit: Float) {
    // The face rectangle returned by drawRoundButton is the frame the glyph is laid out in.
    drawXyGlyph(action, drawRoundButton(action, unit, 1.2f * unit, 1.8f * unit), unit)
}

@Composable
private fun rememberXyArt(name: String?): ImageBitmap? {
    val generation = rememberArtGeneration()
    // Keyed on both name and generation, so a new art generation reloads the image. A null name
    // gives null without a lookup.
    return remember(name, generation) { name?.let { GameArt.get(it) } }
}

/**
 * Overworld mini-map: a window of the map art centred on the spot where possible,
 * with a pin (or a dot while no pin art is loaded) marking the spot itself.
 */
@Composable
private fun XyMinimap(
    spot: XyMapSpot,
    rect: Rect,
    unit: Float,
    tint: XyTint,
    onClick: () -> Unit,
) {
    // Pixel sizes below are converted to dp with this density.
    val density = LocalDensity.current
    fun dp(px: Float): Dp = with(density) { px.toDp() }

    val map = rememberXyArt(spot.asset)
    val pin = rememberXyArt(spot.pin)
    // All sizes are multiples of unit, so the minimap grows with the HUD scale.
    val width = unit * MINI_MAP_WIDTH
    val height = unit * MINI_MAP_HEIGHT
    val inset = unit * MINI_MAP_INSET

    Box(
        modifier = Modifier
            .offset {
                val pad = unit * MINI_MAP_PAD
                // The minimap's right and top edges sit pad pixels inside the viewport's top-right
                // corner.
                IntOffset((rect.right - pad - width).toInt(), (rect.top + pad).toInt())
            }
            .size(dp(width), dp(height))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val corner = CornerRadius(MINI_MAP_RADIUS * unit)
            // Layers are drawn back to front: shadow, outline, rim, then the clipped map view.
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.3f),
                topLeft = Offset(0f, MINI_MAP_SHADOW_OFFSET * unit),
                size = size,
                cornerRadius = corner,
            )
            drawRoundRect(color = tint.outline, cornerRadius = corner)

            val rimInset = MINI_MAP_OVERWORLD_INSET * unit
            val rim = Rect(rimInset, rimInset, size.width - rimInset, size.height - rimInset)
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(tint.rimTop, tint.rimBottom),
                    startY = rim.top,
                    endY = rim.bottom,
                ),
                topLeft = rim.topLeft,
                size = rim.size,
                cornerRadius = CornerRadius(MINI_MAP_OVERWORLD_RIM * unit),
            )

            // The view rectangle is the box less inset on each side; art and pin are drawn only
            // inside it.
            val view = Rect(inset, inset, size.width - inset, size.height - inset)
            // The viewport always spans 110 source pixels across.
            val scale = view.width / 110f
            // viewW is always 110, while viewH follows the view's aspect. Example: unit = 3 gives
            // a 242.4 px view width, a scale of about 2.20, and viewH ≈ 146.4 / 2.20 ≈ 66.4.
            val viewW = view.width / scale
            val viewH = view.height / scale
            // Centred on the spot but clamped inside the map; a map smaller than the view pins the
            // window to 0.
            val srcX = (spot.x - viewW / 2).coerceIn(0f, (spot.mapW - viewW).coerceAtLeast(0f))
            val srcY = (spot.y - viewH / 2).coerceIn(0f, (spot.mapH - viewH).coerceAtLeast(0f))

            // Clipping to the rounded view keeps square art corners from painting over the rim.
            val clip = Path().apply {
                addRoundRect(RoundRect(view, CornerRadius(MINI_MAP_CORNER_RADIUS * unit)))
            }
            clipPath(clip) {
                drawRect(color = Color(0xFF3C7FC0), topLeft = view.topLeft, size = view.size)
                if (map != null) {
                    // Source sizes are floored at one pixel so a tiny map still draws.
                    drawImage(
                        image = map,
                        srcOffset = IntOffset(srcX.toInt(), srcY.toInt()),
                        srcSize = IntSize(viewW.toInt().coerceAtLeast(1), viewH.toInt().coerceAtLeast(1)),
                        dstOffset = IntOffset(view.left.toInt(), view.top.toInt()),
                        dstSize = IntSize(view.width.toInt(), view.height.toInt()),
                    )
                }
                // Clamping can move the spot away from the view's centre near map edges.
                val spotPos = Offset(
                    view.left + (spot.x - srcX) * scale,
                    view.top + (spot.y - srcY) * scale,
                )
                if (pin != null) {
                    // The pin's tip, not its centre, rests on the spot.
                    val pinSize = MINI_MAP_PIN_SIZE * unit
                    // Truncated once so both dimensions match exactly.
                    val pinPx = pinSize.toInt()
                    drawImage(
                        image = pin,
                        dstOffset = IntOffset(
                            (spotPos.x - pinSize / 2).toInt(),
                            (spotPos.y - MINI_MAP_PIN_TIP * pinSize).toInt(),
                        ),
                        dstSize = IntSize(pinPx, pinPx),
                    )
                } else {
                    // Without pin art, a red dot marks the spot.
                    drawCircle(color = Color(0xFFE83030), radius = unit * MINI_MAP_DOT, center = spotPos)
                }
            }
        }
    }
}

/** Renders one map panel: art → pin → located spot → name tab. */
@Composable
private fun XyMapPanel(
    spot: XyMapSpot,
    label: String,
    rect: Rect,
    s: Float,
    support: Float,
    t: XyTint,
    onClick: () -> Unit,
) {
    // Both art images may be null, and each draw step below checks for that.
    val density = LocalDensity.current
    val asset = rememberXyArt(spot.asset)
    val pin = rememberXyArt(spot.pin)
    // Whole panel is the tap target.
    Box(
        Modifier.fillMaxSize().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        ),
    )
    // g is the frame thickness around the map, four units wide.
    val g = s * 4f
    val labelH = 14f * s
    // The height left for the map after subtracting the side width and the name tab's height.
    val maxH = rect.height - support - labelH
    // The largest scale fitting both limits. The width keeps a 40-unit margin, and the height fits
    // inside maxH with the frame. Example: s = 2, rect width 800 and mapW 144 give 5.0 across.
    val baseScale = min(
        (rect.width - 40f * s) / spot.mapW,
        (maxH - 2f * g) / spot.mapH,
    )
    val boxW = spot.mapW * baseScale + 2f * g
    val boxH = spot.mapH * baseScale + 2f * g
    // The panel is centred horizontally in the viewport rect, with its top 10 units below the
    // rect's top.
    val ox = rect.left + (rect.width - boxW) / 2f
    // The floating name banner pokes out over the panel's top edge.
    val oy = rect.top + 10f * s

    // The same 700 ms looping phase as the map tab drives the ring's pulse.
    val phase by rememberLoopPhase(700, 10, true)
    // Pulse alpha swings between 0.35 and 0.85.
    val pulseA = (0.5f - cos(phase * PI.toFloat()) * 0.5f) * 0.5f + 0.35f

    // Pixel sizes become dp so the box matches the Canvas drawing exactly.
    val boxWDp = with(density) { boxW.toDp() }
    val boxHDp = with(density) { boxH.toDp() }
    Box(
        modifier = Modifier
            .offset { IntOffset(ox.toInt(), oy.toInt()) }
            .size(boxWDp, boxHDp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn back to front: shadow, outline, gradient fill, map art, ring, then pin.
        Canvas(Modifier.fillMaxSize()) {
            val panelR = CornerRadius(8f * s)
            // Drop shadow, offset a hair down.
            drawRoundRect(
                color = Color.Black.copy(alpha = 0.30f),
                topLeft = Offset(0f, 1.5f * s),
                size = size,
                cornerRadius = panelR,
            )
            // Outline in the tint's colour.
            drawRoundRect(
                color = t.outline,
                topLeft = Offset.Zero,
                size = size,
                cornerRadius = panelR,
            )
            // Gloss gradient fill inside, from the tint's rim colours.
            val bg = Rect(1.2f * s, 1.2f * s, size.width - 1.2f * s, size.height - 1.2f * s)
            // The fill sits 1.2 units inside the outline with a slightly smaller radius, so a thin
            // outline edge shows.
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(t.rimTop, t.rimBottom), bg.top, bg.bottom),
                topLeft = bg.topLeft,
                size = bg.size,
                cornerRadius = CornerRadius(7f * s),
            )

            // The map area is inset by the frame thickness g on every side.
            val mapRect = Rect(g, g, size.width - g, size.height - g)
            // Truncated to whole pixels, so the art can be up to a pixel smaller than the area.
            val mapSize = IntSize(mapRect.width.toInt(), mapRect.height.toInt())
            // The art is stretched to mapRect with no source crop, so the whole map is shown.
            asset?.let {
                drawImage(
                    image = it,
                    dstOffset = IntOffset(mapRect.left.toInt(), mapRect.top.toInt()),
                    dstSize = mapSize,
                )
            }
            // The ring is at least 8 map units on each side, so tiny spots stay visible.
            val box2W = max(spot.w, 8f) * baseScale
            val box2H = max(spot.h, 8f) * baseScale
            // The spot's centre in panel pixels, using the same baseScale as the map art.
            val center = Offset(mapRect.left + spot.x * baseScale, mapRect.top + spot.y * baseScale)
            // Pulsing ring around the current spot.
            drawRoundRect(
                color = Color(0xFFFF8A1E).copy(alpha = pulseA),
                topLeft = Offset(center.x - box2W / 2f, center.y - box2H / 2f),
                size = Size(box2W, box2H),
                cornerRadius = CornerRadius(min(box2W, box2H) / 2f),
                style = Stroke(width = 1.6f * s),
            )

            pin?.let {
                // The pin is 33.6 map units scaled by baseScale; its tip, at 92% of its height,
                // rests on the spot.
                val pinPx = (24f * baseScale) * 1.4f
                drawImage(
                    image = it,
                    dstOffset = IntOffset(
                        (center.x - pinPx / 2f).toInt(),
                        (center.y - pinPx * 0.92f).toInt(),
                    ),
                    dstSize = IntSize(pinPx.toInt(), pinPx.toInt()),
                )
            } ?: drawCircle(
                color = Color(0xFFE83030),
                radius = 3f * s,
                center = center,
            )
        }
        // Floating name tab straddling the panel's top-left corner,
        // drawn in the panel's tint with white text.
        if (label.isNotEmpty()) {
            // The tab sits 8 units in from the left and 5 units above the panel, overlapping the
            // top edge.
            Box(
                modifier = Modifier
                    .offset { IntOffset((8f * s).toInt(), (-5f * s).toInt()) }
                    .height(with(density) { (11f * s).toDp() }),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Tab background behind the label.
                Canvas(Modifier.matchParentSize()) { drawXyTab(t) }
                // Padding spaces and horizontal padding widen the tab beyond the label text.
                XyText(
                    " $label ",
                    size = 7f * s,
                    color = Color.White,
                    shadow = Color.Black,
                    shadowDy = s * 0.7f,
                    modifier = Modifier.padding(
                        horizontal = with(density) { (3f * s).toDp() },
                    ),
                )
            }
        }
    }
}



// Mini HP bar: green/yellow/red fill by the remaining fraction.
private fun DrawScope.drawXyMiniHp(r: Rect, hp: Int, max: Int) {
    // The frame always draws, so an empty or unknown bar still shows its track.
    drawRoundRect(XyColors.hpFrame, r.topLeft, r.size, CornerRadius(r.height / 2f))
    // A max of zero or less gives 0 rather than dividing by zero, and overflowing HP is clamped to
    // a full bar.
    val frac = if (max > 0) (hp.toFloat() / max).coerceIn(0f, 1f) else 0f
    // A zero fraction leaves only the empty frame.
    if (frac <= 0f) return
    // Above half is high, above a fifth is mid, otherwise low. Example: 30 of 100 gives 0.3, which
    // is mid.
    val (top, bottom) = when {
        frac > 0.5f -> XyColors.hpHigh to XyColors.hpHighDark
        frac > 0.2f -> XyColors.hpMid to XyColors.hpMidDark
        else -> XyColors.hpLow to XyColors.hpLowDark
    }
    // The fill is inset by 22% of the bar height on every side, and its width is scaled by frac.
    val fill = r.deflate(r.height * 0.22f)
    drawRoundRect(
        Brush.verticalGradient(listOf(top, bottom), fill.top, fill.bottom),
        fill.topLeft, Size(fill.width * frac, fill.height), CornerRadius(fill.height / 2f),
    )
}

// Flat glyphs for the action buttons: grass blades for WILD, a touch screen
// with a stylus stroke for TOUCH, and a back chevron for anything else.
private fun DrawScope.drawXyGlyph(
    action: XyAction,
    face: Rect,
    p: Float,
) {
    // Glyph coordinates are fractions of the face width around its centre, so glyphs scale with
    // the button.
    val c = face.center
    val s = face.width
    // Each constant button is matched by equality against the value passed in.
    if (action == TOUCH_BUTTON) {
        val g = Path().apply {
            addRoundRect(
                RoundRect(
                    Rect(c.x - s * 0.28f, c.y - s * 0.2f, c.x + s * 0.2f, c.y + s * 0.2f),
                    CornerRadius(2f * p),
                )
            )
            // A stylus stroke rising from inside the screen past its top-right corner.
            moveTo(c.x + s * 0.06f, c.y + s * 0.04f)
            lineTo(c.x + s * 0.32f, c.y - s * 0.28f)
        }
        strokeXyGlyph(action, p, g, 1.6f * p)
    } else if (action == WILD_BUTTON) {
        // Three grass blades fanning out of a shared base.
        val g = Path().apply {
            moveTo(c.x - s * 0.22f, c.y + s * 0.20f)
            quadraticBezierTo(c.x - s * 0.24f, c.y - s * 0.02f, c.x - s * 0.32f, c.y - s * 0.16f)
            moveTo(c.x, c.y + s * 0.20f)
            lineTo(c.x, c.y - s * 0.26f)
            moveTo(c.x + s * 0.22f, c.y + s * 0.20f)
            quadraticBezierTo(c.x + s * 0.24f, c.y - s * 0.02f, c.x + s * 0.32f, c.y - s * 0.16f)
        }
        // The blades use a wider stroke than the screen glyph so they stay readable.
        strokeXyGlyph(action, p, g, 2.2f * p)
    } else {
        val g = Path().apply {
            // Two strokes meet at a point left of centre, forming a chevron that points left.
            moveTo(c.x + s * 0.08f, c.y - s * 0.24f)
            lineTo(c.x - s * 0.14f, c.y)
            lineTo(c.x + s * 0.08f, c.y + s * 0.24f)
        }
        strokeXyGlyph(action, p, g, 2.6f * p)
    }
}

// Dark ink outline under a white stroke so the glyph reads on the button fill.
private fun DrawScope.strokeXyGlyph(
    action: XyAction,
    p: Float,
    path: Path,
    width: Float,
) {
    // A semi-transparent ink stroke 1.4 units wider than the white one, with round caps and joins,
    // leaves a dark edge around the glyph.
    drawPath(path, action.ink.copy(alpha = 0.55f), style = Stroke(width + 1.4f * p, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path, Color.White, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Fills the draw area with a fully rounded pill: a tint outline, then a face gradient inset 0.9
 * units.
 */
private fun DrawScope.drawXyRowPill(
    p: Float,
    tint: XyTint,
) {
    // Using half the height as the radius makes the ends fully round at any width.
    val corner = CornerRadius(size.height / 2f)
    drawRoundRect(tint.outline, cornerRadius = corner)
    val inset = 0.9f * p
    val rim = Rect(inset, inset, size.width - inset, size.height - inset)
    drawRoundRect(
        Brush.verticalGradient(listOf(XyColors.faceLow, XyColors.faceBottom), rim.top, rim.bottom),
        rim.topLeft, rim.size, CornerRadius(rim.height / 2f)
    )
}

/**
 * Fills the whole draw area as one cell, layered as shadow, outline, tinted rim and face. In the
 * party box it spans all members together.
 */
private fun DrawScope.drawXyCell(p: Float, tint: XyTint) {
    val corner = CornerRadius(8f * p)
    // A 25% black shadow sits 1.2 units below the cell.
    drawRoundRect(Color.Black.copy(alpha = 0.25f), Offset(0f, 1.2f * p), size, corner)
    drawRoundRect(tint.outline, cornerRadius = corner)
    val inset = 0.7f * p
    val rim = Rect(inset, inset, size.width - inset, size.height - inset)
    drawRoundRect(
        Brush.verticalGradient(listOf(tint.rimTop, tint.rimBottom), rim.top, rim.bottom),
        rim.topLeft, rim.size, CornerRadius(7.3f * p)
    )
    // The face sits 1.8 units inside the rim with a smaller radius, leaving a visible tinted
    // border.
    val face = rim.deflate(1.8f * p)
    drawRoundRect(
        Brush.verticalGradient(listOf(XyColors.faceTop, XyColors.faceBottom), face.top, face.bottom),
        face.topLeft, face.size, CornerRadius(5.5f * p)
    )
}
