package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.LookArt
import com.garromex.app.companion.data.LookChar
import com.garromex.app.companion.data.MonArt
import com.garromex.app.companion.data.RomArt
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.ui.theme.gbaFocusRing
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rows of tiles visible at once, so a sliver of a third row shows and the list scrolls. */
private const val ROWS_IN_VIEW = 2.5f

/** Milliseconds per walk-animation step. */
private const val STEP_MS = 133

/**
 * A picker of player looks laid out as a grid of animated sprite tiles, with an OFF tile first.
 * Picking OFF passes null to [onPick].
 */
@Composable
fun PlayerLookPicker(
    title: String,
    /** Key of the OFF entry placed before [looks]. */
    offKey: String?,
    looks: List<String>,
    current: String?,
    m: GbaTextMetrics,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
    labelOf: (String) -> String = { LookChar.byName(it)?.label ?: it },
) {
    /** Smaller text metrics for the tile labels. */
    val smallMetrics = rememberGbaTextMetrics(0.75f)
    // Slot 0 is always the OFF entry, even when offKey is null. The index math below and the null
    // passed to onPick depend on this.
    val allLooks = listOf(offKey) + looks
    /** The game each Pokémon's art was read from, keyed by its number; shown as the tile's
     *  sub-line. */
    val monSources by produceState(emptyMap<Int, String>(), allLooks) {
        value = withContext(Dispatchers.IO) {
            // Failed loads are skipped, and repeated numbers collapse to a single entry in the
            // map.
            allLooks.mapNotNull { MonArt.monOf(it) }.mapNotNull { id ->
                runCatching { MonArt.load(RomArt.filesDir, id) }
                    .getOrNull()?.let { id to it.source.tag }
            }.toMap()
        }
    }
    /** Walk frames per look, decoded once; frame 0 is shown while the tile isn't lit. */
    val sprites by produceState(emptyMap<String, List<ImageBitmap>>(), allLooks) {
        value = withContext(Dispatchers.IO) {
            // A null OFF key is dropped here. Unknown characters and art that fails to load are
            // left out of the map, so those tiles draw no sprite instead of failing.
            allLooks.filterNotNull().mapNotNull { key ->
                val monKey = MonArt.monOf(key)
                // Pokémon entries read MonArt; the rest read LookArt by character.
                val cards = if (monKey != null) {
                    runCatching { MonArt.walk(RomArt.filesDir, monKey) }.getOrNull()
                } else {
                    val lc = LookChar.byName(key) ?: return@mapNotNull null
                    runCatching { LookArt.walk(RomArt.filesDir, lc) }.getOrNull()
                } ?: return@mapNotNull null
                // Bitmaps are built off the main thread and rebuilt only when allLooks changes.
                key to cards.map { imageBitmapOf(it.argb, it.width, it.height) }
            }.toMap()
        }
    }

    /** Shared step counter: every tile walks in step. */
    val stepTick = rememberSteps(STEP_MS, CompanionTweaks.get(CompanionTweaks.Tweak.PARTY_ICONS_MOVE))
    // The 1, 0, 2, 0 cycle puts the standing frame between the two stepping frames, so lit tiles
    // read frames 0 to 2. For example, tick 6 gives 6 % 4 = 2, which is frame 2.
    val walkFrame = intArrayOf(1, 0, 2, 0)[(stepTick.value % 4).toInt()]
    // The size bounds cover every frame of every look, so all tiles share one scale. When no art
    // has loaded they fall back to 16x32.
    val spriteSizes = sprites.values.flatten()
    val maxW = spriteSizes.maxOfOrNull { it.width } ?: 16
    val maxH = spriteSizes.maxOfOrNull { it.height } ?: 32

    // Focused tile index, or -1 while no tile has focus.
    val focusedSlot = remember { mutableStateOf(-1) }
    // A current value missing from allLooks gives -1, which becomes 0, so the OFF tile is then
    // marked as owned.
    val currentSlot = allLooks.indexOf(current).coerceAtLeast(0)
    // Up to 5 tiles in a row, at most 150dp each.
    val cols = minOf(allLooks.size, 5)
    // The overlay is capped at 150dp per column. For example, OFF plus 3 looks gives 4 columns and
    // a 600dp limit.
    OptionOverlay(
        onDismiss = onDismiss,
        modifier = Modifier.widthIn(max = (cols * 150).dp).fillMaxHeight(),
    ) {
        Column {
            OptionTitleWindow(title = title, metrics = m, onBack = onDismiss)
            Spacer(Modifier.height(m.u * 4))
            // `weight(1f)` gives the list window the height left under the title; the rows
            // scroll inside it.
            OptionListWindow(
                metrics = m,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    val u = m.u
                    val gap = u * 6
                    // Rows are sized so ROWS_IN_VIEW of them fill the pane, but never shorter than
                    // two label lines plus room for the sprite. maxHeight is infinite under an
                    // unbounded parent; a fixed height is used then.
                    val rowHeight = if (maxHeight == Dp.Infinity) u * 60 else
                        ((maxHeight - u * 4 - gap * 2) / ROWS_IN_VIEW)
                            .coerceAtLeast(smallMetrics.lineHeight * 2 + u * 24)
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .padding(u * 2), verticalArrangement = Arrangement.spacedBy(gap)) {
                        // Row-major layout, so rowIdx * cols + slot recovers each entry's position
                        // in allLooks.
                        allLooks.chunked(cols).forEachIndexed { rowIdx, rowLooks ->
                            Row(Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(gap),
                                verticalAlignment = Alignment.Top) {
                                rowLooks.forEachIndexed { slot, lookKey ->
                                    val index = rowIdx * cols + slot
                                    val lc = lookKey?.let { LookChar.byName(it) }
                                    val owned = currentSlot == index
                                    // While any tile holds focus only that tile walks. Otherwise
                                    // the owned tile stays lit.
                                    val lit = if (focusedSlot.value >= 0) focusedSlot.value == index else owned
                                    LookTile(
                                        value = if (index == 0) tk("OFF") else lookKey?.let(labelOf) ?: "",
                                        detail = if (index == 0) lc?.label ?: ""
                                            else lc?.game ?: MonArt.monOf(lookKey)?.let { monSources[it] } ?: "",
                                        frame = lookKey?.let { sprites[it] }?.get(if (lit) walkFrame else 0),
                                        maxSize = IntSize(maxW, maxH),
                                        lit = lit,
                                        owned = owned,
                                        metrics = m,
                                        smallMetrics = smallMetrics,
                                        onFocused = { focusedSlot.value = if (it) index else if (focusedSlot.value == index) -1 else focusedSlot.value },
                                        modifier = Modifier.weight(1f).height(rowHeight),
                                    ) {
                                        // Slot 0 reports null whatever offKey holds.
                                        onPick(if (index == 0) null else lookKey)
                                    }
                                }
                                // A short last row is padded with weighted spacers so its tiles
                                // keep the same width as full rows. For example, 7 entries over 5
                                // columns leave 2 tiles and 3 spacers.
                                repeat(cols - rowLooks.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One picker tile: the sprite scaled by whole pixels, the look's name below it and a detail
 *  line under that. Lit tiles get the selected fill; the owned look's name uses the value
 *  colors. */
@Composable
private fun LookTile(
    value: String,
    detail: String,
    frame: ImageBitmap?,
    maxSize: IntSize,
    lit: Boolean,
    owned: Boolean,
    metrics: GbaTextMetrics,
    smallMetrics: GbaTextMetrics,
    onFocused: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val u = metrics.u
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focus = remember { FocusRequester() }
    // Register with the overlay so the owned look can take the initial focus.
    val handoff = LocalOverlayStart.current
    // When no overlay supplies the handoff, the tile skips registration and takes no initial focus
    // through it.
    handoff?.register(focus, owned)
    val shape = PixelRoundedShape(u * 3)
    val valueColor = if (owned) OptionColors.value else OptionColors.label
    val valueShadow = if (owned) OptionColors.valueShadow else OptionColors.labelShadow
    Column(
        modifier = modifier
            .gbaFocusRing(focused, shape)
            .drawBehind {
                val px = u.toPx()
                drawLayeredBox(inPx(OptionColors.chipLayers, px), if (lit) OptionColors.tabSelectedFill else OptionColors.tabIdleFill,
                    radius = 3 * px)
            }
            // Report focus changes so the lit state follows focus.
            .focusRequester(focus).onFocusChanged { onFocused(it.isFocused) }
            .soundClickable(interaction, null, onClick = onClick)
            // Announce name and detail together.
            .semantics {
                contentDescription = "$value $detail"
            }
            .padding(u * 2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sprite area with a margin above and below.
        Box(Modifier.fillMaxWidth().weight(1f).padding(top = u, bottom = u),
            contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // With no frame the tile shows only its text lines.
                val f = frame ?: return@Canvas
                val px = u.toPx()
                // Largest whole-pixel scale that fits the biggest sprite, one step smaller,
                // never below 1.
                val pixelScale = floor(min(
                    size.width / maxSize.width,
                    min(size.height / maxSize.height, 4 * px),
                )) - 1f
                // Centered in the drawing area.
                val w = f.width * pixelScale.coerceAtLeast(1f).toInt()
                // Width and height use the same whole scale, so the sprite keeps its aspect ratio
                // and stays crisp with FilterQuality.None.
                val h = f.height * pixelScale.coerceAtLeast(1f).toInt()
                drawImage(f, dstOffset = IntOffset(
                    ((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()), dstSize = IntSize(w, h),
                    filterQuality = FilterQuality.None)
            }
        }
        // Name under the sprite, detail line beneath.
        GbaText(value, valueColor, valueShadow, smallMetrics, maxLines = 1)
        // Fixed-height slot, so the detail line keeps its place even when empty.
        Box(Modifier.height(smallMetrics.lineHeight), contentAlignment = Alignment.Center) {
            FittedGbaText(detail, OptionColors.label, OptionColors.labelShadow, smallMetrics)
        }
        Spacer(Modifier.height(u * 3))
    }
}
