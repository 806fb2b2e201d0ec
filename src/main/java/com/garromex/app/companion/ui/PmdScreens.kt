package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.PmdArt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.SnapshotView
import kotlin.math.max
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.RectangleShape
import com.garromex.app.companion.data.pmdMovePp
import com.garromex.app.companion.i18n.tr
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.data.PmdState
import com.garromex.app.companion.data.PmdJob
import com.garromex.app.companion.data.pmdFloorName
import com.garromex.app.companion.data.speciesName
import com.garromex.app.companion.data.PmdJobKind
import com.garromex.app.companion.data.PmdReward
import com.garromex.app.companion.data.itemName

private const val PMD_WINDOW_PAD = 5

/** Backdrop: a vertical gradient from [PmdColors.BACKDROP_TOP] to [PmdColors.BACKDROP_BOTTOM]. */
@Composable
fun PmdBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    Canvas(modifier) { drawRect(Brush.verticalGradient(listOf(PmdColors.BACKDROP_TOP, PmdColors.BACKDROP_BOTTOM))) }
}

/**
 * A message window in the PMD idiom: a solid fill, framed by the [PmdColors.FRAME] ring of pixel borders.
 *
 * Each FRAME entry gives a border strip's colour and its width in GBA px. The content is inset by the sum of
 * those widths plus [PMD_WINDOW_PAD] GBA px.
 *
 * [fill] is the window's interior colour. [metrics] trims the font's line box (see [trimText]); [bottom] trims
 * the descent too. With [metrics] null the content's layout is left untouched.
 */
@Composable
fun PmdWindow(
    modifier: Modifier = Modifier,
    fill: Color = PmdColors.FILL,
    metrics: GbaTextMetrics? = null,
    bottom: Boolean = false,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Size of one GBA pixel in screen px.
    val gba = gbaPixelPx(density)
    // Frame widths and padding are in GBA px, so they are scaled by gba and then turned into dp
    // for padding.
    val chromeDp = with(density) { ((PmdColors.FRAME.sumOf { it.second } + PMD_WINDOW_PAD) * gba).toDp() }
    Box(
        modifier = modifier
            .drawBehind {
                drawLayeredBox(PmdColors.FRAME.inPx(gba), fill, 3 * gba)
            }
            .padding(chromeDp),
    ) {
        Box(if (metrics != null) Modifier.trimText(metrics, bottom) else Modifier) { content() }
    }
}

/**
 * Trim the excess in the font's line box so text sits tight inside a GBA window.
 *
 * The child is measured taller by 5 font pixels at the top (plus 3 at the bottom for a [bottom] bar), drawn
 * shifted up by the top trim, and reported shorter by both trims, so the window's own height drops the
 * font's leading.
 */
private fun Modifier.trimText(m: GbaTextMetrics, bottom: Boolean): Modifier = this.layout { measurable, constraints ->
    val topTrim = (5 * m.fontPixel).roundToInt()
    val bottomTrim = if (bottom) (3 * m.fontPixel).roundToInt() else 0
    // Raise a bounded max height by both trims, so the child may still fill the parent's limit
    // once they are subtracted. With fontPixel 2, the trims are 10 and 6, and a 100 px limit lets
    // the child reach 116 px while reporting at most 100. Unbounded constraints pass through
    // unchanged.
    val ph = measurable.measure(if (constraints.hasBoundedHeight) constraints.copy(maxHeight = constraints.maxHeight + topTrim + bottomTrim) else constraints)
    // Placing at -topTrim pushes the top trim above the box. The floor at zero keeps the reported
    // height legal when the child is shorter than both trims.
    layout(ph.width, (ph.height - topTrim - bottomTrim).coerceAtLeast(0)) { ph.place(0, -topTrim) }
}

@Composable
private fun PmdText(
    text: String,
    metrics: GbaTextMetrics,
    color: Color = PmdColors.TEXT,
    modifier: Modifier = Modifier,
) = GbaText(text, color, PmdColors.SHADOW, metrics, modifier)

@Composable
private fun PmdBar(
    value: Int,
    max: Int,
    fillColor: Color,
    backgroundColor: Color,
    modifier: Modifier,
) {
    val density = LocalDensity.current
    val pixelPx = gbaPixelPx(density)

    val drawBar: DrawScope.() -> Unit = remember(pixelPx, value, max, fillColor, backgroundColor) {
        {
            drawRect(PmdColors.BAR_LINE)
            // The outline keeps one GBA pixel on each side, so the track is two pixels narrower
            // and shorter and starts one pixel in.
            val inset = 2 * pixelPx
            val inner = Size(size.width - inset, size.height - inset)
            val innerOffset = Offset(pixelPx, pixelPx)
            drawRect(backgroundColor, innerOffset, inner)

            // A max of zero or below draws an empty bar instead of dividing by it, and values past
            // max stay inside the track.
            val fraction = if (max <= 0) 0f else (value.toFloat() / max).coerceIn(0f, 1f)
            // A nonzero value always shows at least one GBA pixel; e.g. 1 of 500 across 100px of
            // track is 0.2px, raised to pixelPx.
            val filledWidth = if (value > 0) (inner.width * fraction).coerceAtLeast(pixelPx) else 0f
            drawRect(fillColor, innerOffset, Size(filledWidth, inner.height))
        }
    }
    Canvas(modifier, drawBar)
}

@Composable
private fun PmdPortrait(portraitId: Int, size: Dp) {
    rememberArtGeneration()
    // Ids of 600 and above fall back to the portrait 600 below when their own is missing.
    val image = (GameArt.get(PmdArt.portraitPath(portraitId))
        ?: if (portraitId >= 600) GameArt.get(PmdArt.portraitPath(portraitId - 600)) else null)

    val density = LocalDensity.current
    val pixelPx = gbaPixelPx(density)
    // Total frame thickness in GBA pixels; the box adds it on both sides so the portrait keeps its
    // requested size.
    val borderGbaPx = PmdColors.FRAME.sumOf { (_, width) -> width }
    val border = with(density) { (borderGbaPx * pixelPx).toDp() }
    val drawFrame: DrawScope.() -> Unit = remember(pixelPx) {
        { drawLayeredBox(PmdColors.FRAME.inPx(pixelPx), PmdColors.FILL, 2 * pixelPx) }
    }
    Box(
        modifier = Modifier
            .size(size + border * 2)
            .drawBehind(drawFrame),
        contentAlignment = Alignment.Center,
    ) {
        // Without art, only the frame is drawn.
        if (image != null) {
            // Without filtering, scaled pixel art stays sharp.
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.None,
            )
        }
    }
}

// The team screen lays out the party two members per row; each member is drawn in its own window.
@Composable
fun PmdTeamScreen(snapshot: SnapshotView, modifier: Modifier = Modifier) {
    val party = snapshot.party
    val pmd = snapshot.pmd
    BoxWithConstraints(modifier.fillMaxSize()) {
        // An odd party leaves the last row with one member, whose weight lets it fill the whole
        // row.
        val rows = party.chunked(2)
        val gap = 8.dp
        // Split the available height evenly between the rows, minus the gaps between them.
        val rowHeight = (maxHeight - gap * (rows.size - 1).coerceAtLeast(0)) / rows.size.coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            rows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(gap)
                ) {
                    row.forEachIndexed { columnIndex, view ->
                        val slot = rowIndex * 2 + columnIndex
                        // The slot recomputes the member's party index, which also indexes the
                        // bellies and IQ lists. A missing pmd or a list shorter than the party
                        // gives null, not an error.
                        PmdMemberWindow(
                            view = view,
                            belly = pmd?.bellies?.getOrNull(slot),
                            iq = pmd?.iq?.getOrNull(slot),
                            inDungeon = pmd != null && pmd.inDungeon,
                            modifier = Modifier.weight(1.0f).fillMaxHeight()
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PmdMemberWindow(
    view: MonView,
    belly: Pair<Int, Int>?,
    iq: Int?,
    inDungeon: Boolean,
    modifier: Modifier
) {
    val metrics: GbaTextMetrics = rememberGbaTextMetrics()
    val small: GbaTextMetrics = rememberGbaTextMetrics(1.0f)
    PmdWindow(modifier) {
        Column(modifier = Modifier.fillMaxSize()) {
            PmdText(text = view.name, metrics = metrics)
            // A missing IQ shows as 0.
            PmdText(text = "IQ:" + (iq ?: 0), metrics = small)
            PmdText(text = "Hunger", metrics = small)
            // Shows belly first over second: (50, 100) fills half the bar. A null belly gives 0,
            // and the maximum of 1 avoids dividing by zero.
            MonoBar(
                fraction = (belly?.first ?: 0).toFloat() / max(belly?.second ?: 0,
                    1).toFloat(), modifier = Modifier.fillMaxWidth())
            PmdText(text = if (inDungeon) "In dungeon" else "On rescue team", metrics = small)
        }
    }
}

/**
 * Scrollable contents of the member window: portrait, names and level,
 * HP with its bar, belly and IQ when known, held item and the move list.
 * With [livePp] the moves show their current PP, otherwise their full PP.
 */
@Composable
private fun PmdMemberWindowBody(
    metrics: GbaTextMetrics,
    view: MonView,
    bigMetrics: GbaTextMetrics,
    belly: Pair<Int, Int>?,
    iq: Int?,
    livePp: Boolean,
) {
    val scroll = rememberScrollState()
    // dpadScroll and verticalScroll share one ScrollState, so D-pad steps and touch drags move the
    // same offset. Each D-pad step is passed as three text lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dpadScroll(scroll, RectangleShape, metrics.lineHeight * 3)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Portrait and bar heights use bigMetrics units, so they scale with the large text
            // rather than the body text.
            PmdPortrait(view.species, bigMetrics.u * 40)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PmdText(view.shownName, bigMetrics, PmdColors.NAME)
                PmdText(view.name, metrics)
                PmdText(tr("Lv") + " " + view.level, metrics, PmdColors.FLOOR_LABEL)
            }
        }
        PmdStatLine(tr("HP"), "${view.hp}/${view.maxHp}", metrics)
        PmdBar(
            view.hp,
            view.maxHp,
            PmdColors.HP,
            PmdColors.HP_LOST,
            Modifier.fillMaxWidth().height(bigMetrics.u * 4),
        )
        // A null belly or IQ hides that line entirely instead of showing a placeholder.
        belly?.let { (current, max) ->
            PmdStatLine(tr("BELLY"), "$current/$max", metrics)
        }
        iq?.let {
            PmdStatLine(tr("IQ"), it.toString(), metrics)
        }
        // A null held item shows the translated NONE.
        PmdStatLine(tr("HELD ITEM"), view.heldItem ?: tr("NONE"), metrics)
        Spacer(Modifier.height(2.dp))
        for (move in view.moves) {
            val maxPp = pmdMovePp(move.id)
            // Without livePp the move's stored PP is ignored and the table value fills both
            // numbers, e.g. 20/20.
            val pp = if (livePp) move.pp else maxPp
            Row(Modifier.fillMaxWidth()) {
                PmdText(move.name, metrics, PmdColors.MOVE, Modifier.weight(1f))
                // Moves without a known PP table entry show only the bare value.
                PmdText(if (maxPp > 0) "$pp/$maxPp" else pp.toString(), metrics)
            }
        }
    }
}

/** Lays out two text items side by side; the left one takes the remaining width. */
@Composable
private fun PmdStatLine(left: String, right: String, metrics: GbaTextMetrics) {
    // Top alignment keeps both texts level with each other even if one grows taller.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Row measures the unweighted right text first, so it keeps its full width and sits flush
        // against the end.
        PmdText(left, metrics, modifier = Modifier.weight(1f))
        PmdText(right, metrics)
    }
}

@Composable
fun PmdDungeonScreen(view: SnapshotView, modifier: Modifier = Modifier) {
    // Without PMD data in the snapshot this screen draws nothing at all.
    val pmd = view.pmd ?: return
    val metrics = rememberGbaTextMetrics()
    // One text size for the whole summary column: names, HP figures, stats and
    // items read the same.
    val summaryMetrics = rememberGbaTextMetrics(1f)
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Top strip: the map section name while in a dungeon, otherwise the
        // team name (or RESCUE TEAM), never a blank title.
        PmdWindow(Modifier.fillMaxWidth(), metrics = metrics) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PmdText(
                    view.location.mapSecName?.takeIf { pmd.inDungeon } ?: pmd.teamName.ifEmpty { tr("RESCUE TEAM") },
                    metrics,
                )
            }
        }
        // The row takes all height left below the title strip.
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Weights 1.4 to 1 give the map about 58% of the row width (1.4 / 2.4) and the summary
            // the rest.
            PmdWindow(Modifier.weight(1.4f).fillMaxHeight()) {
                // The floor map needs both a dungeon flag and map data; otherwise the placeholder
                // text shows.
                if (pmd.inDungeon && pmd.map != null) {
                    PmdFloorMap(pmd, Modifier.fillMaxSize())
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        PmdText(tr("Not in a dungeon"), metrics, color = PmdColors.NAME)
                        Spacer(Modifier.height(6.dp))
                        GbaText(
                            tr("The floor map shows here in a dungeon."),
                            PmdColors.TEXT,
                            PmdColors.SHADOW,
                            summaryMetrics,
                            maxLines = 3,
                        )
                    }
                }
            }
            PmdWindow(Modifier.weight(1f).fillMaxHeight(), metrics = summaryMetrics) {
                // Scrolls by touch and by D-pad, three lines per step.
                val scroll = rememberScrollState()
                Column(
                    Modifier.fillMaxWidth()
                        .dpadScroll(scroll, RectangleShape, summaryMetrics.lineHeight * 3)
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (pmd.inDungeon) {
                        // Bellies pair with party members by index, so a member with no entry at
                        // the same position shows no BELLY line.
                        view.party.forEachIndexed { i, p ->
                            Row(Modifier.fillMaxWidth()) {
                                PmdText(p.shownName, summaryMetrics, color = PmdColors.NAME, modifier = Modifier.weight(1f))
                                PmdText("${p.hp}/${p.maxHp}", summaryMetrics)
                            }
                            // Bar thickness is three units of the title metrics, not the summary
                            // metrics.
                            PmdBar(
                                p.hp, p.maxHp, PmdColors.HP, PmdColors.HP_LOST,
                                Modifier.fillMaxWidth().height(metrics.u * 3),
                            )
                            // Belly as numbers only, no bar.
                            pmd.bellies.getOrNull(i)?.let { (n, m) ->
                                PmdStatLine(tr("BELLY"), "$n/$m", summaryMetrics)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                    } else {
                        // Town: rank standing and savings instead of the
                        // dungeon fighters; money and clock stay below.
                        pmd.rankPoints?.let { PmdStatLine(tr("RANK POINTS"), it.toString(), summaryMetrics) }
                        PmdStatLine(tr("SAVINGS"), pmd.savings.toString(), summaryMetrics)
                    }
                    // A missing money value reads as 0 rather than hiding the line.
                    PmdStatLine(tr("MONEY"), (view.money ?: 0L).toString(), summaryMetrics)
                    // Play-time clock from the frame counter.
                    PmdStatLine(tr("PLAY TIME"), playTime(view.frameCounter), summaryMetrics)
                    if (pmd.inDungeon && view.items.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        PmdText(tr("ITEMS"), summaryMetrics, color = PmdColors.MUTED)
                        // At most the first six items are listed; any beyond that are not shown.
                        view.items.take(6).forEach { PmdText(it.name, summaryMetrics) }
                    }
                }
            }
        }
    }
}

/**
 * 60 frames make one second, and hours are not wrapped. For example, 216000 frames gives 3600
 * seconds, shown as "1:00:00".
 */
private fun playTime(frames: Long): String {
    val seconds = frames / 60
    return "${seconds / 3600}:${(seconds / 60 % 60).pad2()}:${(seconds % 60).pad2()}"
}

private fun Long.pad2() = toString().padStart(2, '0')

/** Explored floor map: the seen tiles of the 56x32 grid, cropped to their bounds
 *  with a two-tile margin, plus the stairs and the team. */
@Composable
private fun PmdFloorMap(state: PmdState, modifier: Modifier) {
    val bitmap = state.map ?: return
    val width = 56; val height = 32
    val bounds = remember(bitmap) { var minX = width; var minY = height; var maxX = -1; var maxY = -1
        for (y in 0 until height) for (x in 0 until width) if (bitmap[y * width + x].toInt() != 0) { minX = minOf(minX, x); maxX = maxOf(maxX, x); minY = minOf(minY, y); maxY = maxOf(maxY, y) }
        // Null when no tile is seen. Otherwise the margin is clamped to the grid: seen x 1..10
        // becomes columns 0..12.
        if (maxX < 0) null else intArrayOf((minX - 2).coerceAtLeast(0), (minY - 2).coerceAtLeast(0), (maxX + 2).coerceAtMost(width - 1), (maxY + 2).coerceAtMost(height - 1)) }
    val metrics = rememberGbaTextMetrics(1f)
    if (bounds == null) {
        Box(modifier, contentAlignment = Alignment.Center) { GbaText(tr("Walk the floor to fill in its map."), PmdColors.TEXT, PmdColors.SHADOW, metrics, textAlign = TextAlign.Center) }; return
    }
    Canvas(modifier) {
        val columns = (bounds[2] - bounds[0] + 1).toFloat(); val rows = (bounds[3] - bounds[1] + 1).toFloat()
        // Cells are whole pixels and at least 1, so tiles line up without seams. On a very small
        // canvas the grid can overflow.
        val cell = minOf(size.width / columns, size.height / rows).toInt().toFloat().coerceAtLeast(1f)
        val left = (size.width - columns * cell).let { (it / 2f).toInt().toFloat() }; val top = (size.height - rows * cell).let { (it / 2f).toInt().toFloat() }
        // Each seen tile is filled; tiles of value 1 or 2 also get an edge strip
        // on every side whose neighbour is unseen or off the grid.
        val border = (cell / 6f).coerceAtLeast(1f)
        fun at(x: Int, y: Int) = Offset(left + (x - bounds[0]) * cell, top + (y - bounds[1]) * cell)
        // Off-grid neighbours count as unseen, so tiles at the grid edge get strips there.
        fun seen(x: Int, y: Int) = x in 0 until width && y in 0 until height && bitmap[y * width + x].toInt() != 0
        for (y in bounds[1]..bounds[3]) for (x in bounds[0]..bounds[2]) {
            val value = bitmap[y * width + x].toInt()
            val color = when (value) { 1 -> PmdColors.MAP_FLOOR; 2 -> PmdColors.MAP_LIQUID; 3 -> PmdColors.MAP_REVEALED; else -> continue }
            val origin = at(x, y); drawRect(color, origin, Size(cell, cell))
            // Revealed-only tiles (value 3) are drawn without edge strips.
            if (value != 3) {
                if (!seen(x, y - 1)) drawRect(PmdColors.MAP_FLOOR_EDGE, origin, Size(cell, border))
                if (!seen(x, y + 1)) drawRect(PmdColors.MAP_FLOOR_EDGE, Offset(origin.x, origin.y + cell - border), Size(cell, border))
                if (!seen(x - 1, y)) drawRect(PmdColors.MAP_FLOOR_EDGE, origin, Size(border, cell))
                if (!seen(x + 1, y)) drawRect(PmdColors.MAP_FLOOR_EDGE, Offset(origin.x + cell - border, origin.y), Size(border, cell))
            }
        }
        // Stairs icon: three bars of rising height, drawn only on a seen tile.
        state.stairs?.let { (sx, sy) -> if (sx in 0 until width && sy in 0 until height && bitmap[sy * width + sx].toInt() != 0) {
            val origin = at(sx, sy); val barWidth = cell / 4f
            // Every bar ends at 3.5 bar widths below the tile top: y = 2.5 - step and height =
            // step + 1. The bars span 0.5 to 3.5 bar widths across.
            repeat(3) { step -> drawRect(PmdColors.MAP_STAIRS, Offset(origin.x + barWidth * (.5f + step), origin.y + barWidth * (2.5f - step)), Size(barWidth, barWidth * (step + 1))) }
        } }
        // Sorting by a Boolean puts false first, so the leader is drawn last and sits on top of a
        // partner on the same tile.
        state.team.sortedBy { it == state.leader }.forEach { (x, y) ->
            if (x !in bounds[0]..bounds[2] || y !in bounds[1]..bounds[3]) return@forEach
            val origin = at(x, y); val color = if (x to y == state.leader) PmdColors.MAP_LEADER else PmdColors.MAP_PARTNER
            // The shadow sits 0.05 cell right and below the marker, and is 0.1 cell larger.
            drawRect(PmdColors.SHADOW, Offset(origin.x + cell * .2f, origin.y + cell * .2f), Size(cell * .7f, cell * .7f)); drawRect(color, Offset(origin.x + cell * .15f, origin.y + cell * .15f), Size(cell * .6f, cell * .6f))
        }
    }
}

// Floor-map grid helpers: cell to canvas position, and whether a cell has been seen.

private fun pmdFloorMapAt(
    x: Int,
    y: Int,
    origin: IntArray,
    scale: Float,
    baseX: Float,
    baseY: Float,
): androidx.compose.ui.geometry.Offset = androidx.compose.ui.geometry.Offset(
    baseX + ((x - origin[0]) * scale),
    baseY + ((y - origin[1]) * scale),
)

private fun pmdFloorMapSeen(
    x: Int,
    y: Int,
    w: Int,
    h: Int,
    cells: ByteArray,
): Boolean {
    // Out-of-range cells count as unseen; the x check also matters because an x past the row width
    // would otherwise read the next row.
    if (x < 0 || x >= w || y < 0 || y >= h) return false
    // Cells are row-major, so with w = 10 the cell (3, 2) is index 23.
    val v = cells[(y * w) + x].toInt()
    // Only values 1 and 2 count as seen; any other value reads as unseen.
    return v == 1 || v == 2
}

/** PMD rescue jobs. Taken jobs, the bulletin board and, when present, the
 * outlaw board, listed in one scrolling PMD window. Pure presentation over
 * the snapshot's `pmd` block. */
@Composable
public fun PmdJobsScreen(snapshot: SnapshotView, modifier: Modifier = Modifier) {
    // Without a pmd block the screen draws nothing.
    val pmd = snapshot.pmd ?: return
    val m = rememberGbaTextMetrics()
    val lead = rememberGbaTextMetrics(1f)
    PmdWindow(modifier = modifier.fillMaxSize(), metrics = lead) {
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .dpadScroll(
                    scroll,
                    RectangleShape,
                    lead.lineHeight * 3,
                )
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PmdJobsTitle(tr("JOB LIST"), if (pmd.jobs.isEmpty()) tr("No jobs taken") else null, lead)
            pmd.jobs.forEach { PmdJobRow(it, m, lead) }
            Spacer(modifier = Modifier.height(8.dp))
            PmdJobsTitle(tr("BULLETIN BOARD"), if (pmd.board.isEmpty()) tr("Nothing posted") else null, lead)
            pmd.board.forEach { PmdJobRow(it, m, lead) }
            val outlaws = pmd.outlaws
            // A null outlaw board hides the whole section, while an empty one still shows its
            // title with the empty note.
            if (outlaws != null) {
                Spacer(modifier = Modifier.height(8.dp))
                PmdJobsTitle(tr("OUTLAW BOARD"), if (outlaws.isEmpty()) tr("Nothing posted") else null, lead)
                outlaws.forEach { PmdJobRow(it, m, lead) }
            }
        }
    }
}

@Composable
private fun PmdJobsTitle(title: String, emptyNote: String?, m: GbaTextMetrics) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The title takes the spare width, so the empty note sits at the row's end.
        PmdText(title, m, PmdColors.FLOOR_LABEL, Modifier.weight(1f))
        emptyNote?.let { PmdText(it, m, PmdColors.MUTED) }
    }
}

/**
 * The separator height comes from metrics; both text rows use textMetrics.
 */
@Composable
private fun PmdJobRow(job: PmdJob, metrics: GbaTextMetrics, textMetrics: GbaTextMetrics) {
    val gába = gbaPixelPx(LocalDensity.current)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Separator line along the bottom edge, one GBA pixel thick
        Canvas(modifier = Modifier.fillMaxWidth().height(metrics.u * 2)) {
            // Falls back to the text colour when FRAME has fewer than two entries, so the
            // separator still draws.
            val edge = PmdColors.FRAME.getOrNull(1)?.first ?: PmdColors.TEXT
            drawRect(
                color = edge,
                topLeft = Offset(0f, size.height - gába),
                size = Size(size.width, gába),
            )
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            // Weight 1 gives the name the leftover width, keeping the floor text flush right.
            PmdText(speciesName(job.client), textMetrics, color = PmdColors.NAME, modifier = Modifier.weight(1f))
            // Shows "?" when the floor name lookup returns null.
            PmdText(pmdFloorName(job.dungeonId, job.floor) ?: "?", textMetrics)
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            PmdText(pmdJobAsks(job), textMetrics, color = PmdColors.MOVE, modifier = Modifier.weight(1f))
            PmdText(pmdRewardText(job), textMetrics)
        }
    }
}

// Helpers that turn a job and its reward into display text.
private fun pmdJobAsks(job: PmdJob): String = when (job.kind) {
    PmdJobKind.RESCUE_CLIENT -> tr("Rescue {0}", speciesName(job.client))
    // This names the target, whereas RESCUE_CLIENT names the client.
    PmdJobKind.RESCUE_TARGET -> tr("Rescue {0}", speciesName(job.target))
    PmdJobKind.ESCORT -> tr("Escort to {0}", speciesName(job.target))
    PmdJobKind.FIND_ITEM -> tr("Find {0}", itemName(job.item))
    PmdJobKind.DELIVER_ITEM -> tr("Deliver {0}", itemName(job.item))
    PmdJobKind.SPECIAL -> tr("Special job")
    PmdJobKind.EXPLORE -> tr("Explore with {0}", speciesName(job.client))
    // This shares the "Find {0}" key with FIND_ITEM but fills it with a species name.
    PmdJobKind.SEARCH -> tr("Find {0}", speciesName(job.target))
    PmdJobKind.OUTLAW -> tr("Arrest {0}", speciesName(job.target))
    PmdJobKind.OUTLAW_ITEM -> tr("Get {0} back", itemName(job.item))
    PmdJobKind.CHALLENGE -> tr("Challenge letter")
    PmdJobKind.TREASURE -> tr("Treasure memo")
}

/**
 * This `when` has no else branch, so a new PmdReward value must be handled here before it
 * compiles.
 */
private fun pmdRewardText(job: PmdJob): String = when (job.reward) {
    PmdReward.MONEY -> tr("Money")
    // The " + ??" marker is appended after translation, so it stays the same in every language.
    PmdReward.MONEY_EXTRA -> tr("Money") + " + ??"
    PmdReward.ITEM -> itemName(job.rewardItem)
    PmdReward.ITEM_EXTRA -> itemName(job.rewardItem) + " + ??"
    PmdReward.FRIEND_AREA -> tr("Friend area")
    PmdReward.OTHER -> "??"
}

/** A one-colour bar, four GBA px high: the text colour fills [fraction] of the bar line's track. */
@Composable
private fun MonoBar(fraction: Float, modifier: Modifier) {
    val px = gbaPixelPx(LocalDensity.current)
    Canvas(modifier.height(with(LocalDensity.current) { (4 * px).toDp() })) {
        drawRect(PmdColors.BAR_LINE)
        drawRect(PmdColors.TEXT, Offset(px, px), Size((size.width - 2 * px) * fraction.coerceIn(0f, 1f), size.height - 2 * px))
    }
}
