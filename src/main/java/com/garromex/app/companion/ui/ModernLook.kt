/*
 * Draws the Modern look of the companion's party screen: the backdrop, the party window sheet,
 * slot pills, the stage with sprite and type badges, HP bars, status chips and folder tabs. Slot
 * pills and `modernBadgeRoom` both derive their geometry from the row height through `pillHeight`
 * and `modernPillInset`, so content placed over a slot lines up with the pill drawn by
 * `ModernPartySlot`. Colours switch on `DarkMode.on`, and soft shadows are drawn only when
 * `CompanionSkins.MODERN.dropShadow` is non-null. `ModernPartyStage` reads its Pokédex tables from
 * `LocalPartyDex`, which must be provided higher up; without it the stage shows the species icon
 * instead of a front sprite.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.unit.times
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.data.isGameBoyGame
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppColors
import com.garromex.app.companion.ui.theme.AppViews
import com.garromex.app.companion.ui.theme.DarkMode
import kotlin.math.floor

/**
 * Static composition local that defaults to null. `ModernPartyStage` treats null as having no
 * tables, so it skips the front sprite lookup and falls back to the species icon.
 */
val LocalPartyDex: ProvidableCompositionLocal<PokedexTables?> = staticCompositionLocalOf { null }

/**
 * A getter, so each read returns the current `AppViews.modern` instead of a value captured once.
 */
val modernView: Boolean get() = AppViews.modern

/** Modern-only backdrop: a vertical gradient, two soft hue blobs
 *  (the theme's own when it has them) and a diagonal hatch. */
@Composable
fun ModernBackdrop(modifier: Modifier = Modifier.fillMaxSize()) {
    val on = DarkMode.on
    val game = AppColors.theme
    // The theme's blobs are used only when it has a hue and at least two blob colours, so indexing
    // [0] and [1] stays in range. Otherwise fixed blue and orange defaults are used.
    val hue = game.hue != null && game.blobs.size >= 2
    val blobA: Color = if (hue) game.blobs[0] else Color(0xFF5585EE)
    val blobB: Color = if (hue) game.blobs[1] else Color(0xFFFF9474)
    val fieldTop: Color = Color(if (on) 0xFF151B2B else 0xFFF4F7FD)
    val fieldBottom: Color = Color(if (on) 0xFF0E1320 else 0xFFE2E9F8)
    // The hatch colour is the top field colour moved only 3.5% (dark) or 5% (light) toward white
    // or blue, so the lines stay faint against the gradient.
    val lineColor = lerp(
        fieldTop,
        if (on) Color.White else Color(0xFF3D6FE0),
        if (on) 0.035f else 0.05f
    )
    Canvas(modifier) {
        drawRect(Brush.verticalGradient(listOf(fieldTop, fieldBottom)))
        // Glow radii scale off the longer side, so the blobs cover the canvas in either
        // orientation. For example, 1080×1920 gives span 1920, so the top glow radius is 1056.
        val span = maxOf(size.width, size.height)
        val topGlow = Offset(size.width * 0.12f, size.height * 0.05f)
        // The radial gradient fades to transparent exactly at the circle's radius, so the blob has
        // no hard edge. It is centred near the top-left, at 12% of the width and 5% of the height.
        drawCircle(
            Brush.radialGradient(listOf(blobA.copy(alpha = if (on) 0.22f else 0.20f), Color.Transparent), topGlow, span * 0.55f),
            span * 0.55f, topGlow
        )
        val bottomGlow = Offset(size.width * 0.92f, size.height * 0.95f)
        drawCircle(
            Brush.radialGradient(listOf(blobB.copy(alpha = if (on) 0.14f else 0.16f), Color.Transparent), bottomGlow, span * 0.5f),
            span * 0.5f, bottomGlow
        )
        // a 45° hatch
        val spacing = maxOf(span / 38f, 12f)
        // Each line runs from (x, height) up to (x + height, 0), a 45° diagonal across the full
        // height. Starting at x = -height covers the bottom-left corner with lines whose lower
        // ends lie off the canvas. Spacing is span/38 but never under 12px: a span of 1920 gives
        // about 50.5px.
        val line = size.height
        var x = -line
        while (x < size.width) {
            drawLine(lineColor, Offset(x, line), Offset(x + line, 0f), strokeWidth = 1.2f)
            x += spacing
        }
    }
}

/**
 * `f` is not clamped. Above half is green and above 20% is amber; anything else, including maxHp ≤
 * 0, is red. The comparisons are strict: 50/100 is amber and 20/100 is red.
 */
fun modernHpColor(hp: Int, maxHp: Int): Color {
    val f = if (maxHp <= 0) 0f else hp.toFloat() / maxHp
    return when {
        f > 0.5f -> Color(0xFF34C46A)
        f > 0.2f -> Color(0xFFF2B630)
        else -> Color(0xFFEE5240)
    }
}

/** Modern-only rounded-pill HP bar. */
@Composable
fun ModernHpBar(
    hp: Int,
    maxHp: Int,
    modifier: Modifier = Modifier,
    track: Color? = null
) {
    val on = DarkMode.on
    Canvas(modifier) {
        // A corner radius of half the height makes fully round ends. The track is drawn first
        // across the full width, and a caller's `track` colour replaces the theme default.
        val pill = CornerRadius(size.height / 2f)
        drawRoundRect(
            color = track ?: Color(if (on) 0xFF2E374C else 0xFFE3E8F1),
            cornerRadius = pill
        )
        // The fill fraction is clamped to 0..1, and a zero fraction draws no fill at all. For
        // example, 45/90 on a 200px bar fills 100px.
        val f = if (maxHp <= 0) 0f else (hp.toFloat() / maxHp).coerceIn(0f, 1f)
        if (f > 0f) drawRoundRect(
            color = modernHpColor(hp, maxHp),
            size = androidx.compose.ui.geometry.Size(size.width * f, size.height),
            cornerRadius = pill
        )
    }
}

/** Modern-only flat rounded status chip: the status hue as fill (FNT gets
 *  its own grey) with white text, sized off the metrics. */
@Composable
fun ModernStatusChip(
    status: String,
    m: GbaTextMetrics,
    modifier: Modifier = Modifier
) {
    // "FNT" bypasses `AppColors.statusColor` and gets a fixed grey. Every other string is looked
    // up there.
    val c = if (status == "FNT") Color(0xFF7A8399) else AppColors.statusColor(status)
    Box(
        modifier.drawBehind {
            // The fill is painted behind the padding, so the chip grows with its text: 4u of
            // padding on each side and 0.5u above and below, in the caller's metric units.
            drawRoundRect(c, cornerRadius = CornerRadius(size.height / 2f))
        }.padding(horizontal = m.u * 4, vertical = m.u * 0.5f)
    ) {
        GbaText(status, Color.White, Color.Transparent, m, singleLine = true)
    }
}

/**
 * Draws the Modern party window: a rounded sheet with a soft shadow, a
 * vertical wash from `paper` toward `accent`, a ring medallion on the stage
 * side and a slanted band over the list side.
 */
fun DrawScope.drawModernPartyWindow(
    listShare: Float,
    accent: Color,
    paper: Color,
    dark: Boolean
) {
    // The corner radius is 18dp, capped at 6% of the shorter side. A 200px-tall sheet therefore
    // gets at most 12px.
    val r = minOf(18.dp.toPx(), size.minDimension * 0.06f)
    // The shadow is drawn before the clip, so it can spread outside the sheet's outline.
    CompanionSkins.MODERN.dropShadow?.let { drawSoftShadow(it, r) }
    val sheet = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(r)))
    }
    // everything below ends at the sheet's rounded corners
    clipPath(sheet, ClipOp.Intersect) {
        // The wash runs from `paper` at the top to `paper` tinted 10% (dark) or 14% (light) toward
        // `accent` at the bottom.
        drawRect(Brush.verticalGradient(listOf(paper, lerp(paper, accent, if (dark) 0.10f else 0.14f))))
        // the stage side's ring medallion
        if (listShare < 1f) {
            // The medallion is centred in the stage region. For example, a width of 1000 and a
            // share of 0.56 leave a 440-wide stage, so cx = 560 + 220 = 780. The radius is 0.46 ×
            // min(440, height).
            val cx = size.width * listShare + (size.width - size.width * listShare) * 0.5f
            val cy = size.height * 0.5f
            val radius = minOf(size.width - size.width * listShare, size.height) * 0.46f
            val ring = accent.copy(alpha = if (dark) 0.16f else 0.12f)
            val stroke = radius * 0.12f
            drawCircle(ring, radius, Offset(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(stroke))
            val inner = radius * 0.32f
            // Two horizontal bars run from the ring's edge inward to 0.32r, leaving a gap around
            // the centre. The inner ring of radius 0.26r sits inside that gap.
            drawLine(ring, Offset(cx - radius, cy), Offset(cx - inner, cy), stroke)
            drawLine(ring, Offset(cx + inner, cy), Offset(cx + radius, cy), stroke)
            drawCircle(ring, radius * 0.26f, Offset(cx, cy), style = androidx.compose.ui.graphics.drawscope.Stroke(stroke))
        }
        // the slanted band over the list side
        val band = size.height * 0.16f
        // The band's top edge ends at x and its bottom edge at x − band. With a stage present, the
        // slant crosses the list/stage boundary exactly at mid-height. With no stage, x = width +
        // band, so the bottom edge ends at the right edge and the band covers the whole sheet.
        val x = if (listShare >= 1f) size.width + band else size.width * listShare + band * 0.5f
        // In dark mode the band hue is the accent mixed halfway toward the backdrop's dark navy.
        val frameHue = if (dark) lerp(accent, Color(0xFF151B2B), 0.5f) else accent
        // The path is a four-sided shape from the left edge to the slanted right edge, spanning
        // the full height.
        fun bandPath(off: Float): Path = Path().apply {
            moveTo(0f, 0f)
            lineTo(x + off, 0f)
            lineTo(x + off - band, size.height)
            lineTo(0f, size.height)
            close()
        }
        drawPath(
            bandPath(0f),
            Brush.verticalGradient(
                listOf(
                    lerp(frameHue, Color.White, if (dark) 0.06f else 0.16f),
                    lerp(frameHue, Color.Black, 0.06f)
                )
            )
        )
        // the band's seam
        drawPath(
            bandPath(0f),
            Color.White.copy(alpha = if (dark) 0.10f else 0.35f),
            style = androidx.compose.ui.graphics.drawscope.Stroke(
                maxOf(1.dp.toPx(), size.height * 0.004f)
            )
        )
    }
}

/** The Modern party slot: a rounded pill (the selected one filled and
 *  marked with a `>` chevron) holding the icon, name, gender, status,
 *  level and HP bar. Empty slots render an empty box. */
@Composable
fun ModernPartySlot(
    view: MonView?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // A null view renders a bare box carrying the caller's modifier, so the slot keeps its size in
    // the list.
    if (view == null) {
        Box(modifier)
        return
    }
    val density = LocalDensity.current
    val onDark = DarkMode.on
    BoxWithConstraints(modifier) {
        // The row height comes from the incoming max height, so the caller must bound it. The pill
        // is 92% of the row and the inset 42%: a 100dp row gives a 92dp pill with a 42dp inset.
        val rowHeightPx = with(density) { maxHeight.toPx() }
        val rowHeight = with(density) { pillHeight(rowHeightPx).toDp() }
        val inset = with(density) { modernPillInset(rowHeightPx).toDp() }
        val pillWidth = maxWidth - inset
        // Eggs never count as fainted, even at 0 HP.
        val fainted = !view.isEgg && view.hp == 0
        // The selected fill takes precedence over the fainted fill.
        val fill: Color = when {
            selected -> Color(if (onDark) 0xFFF1F4FA else 0xFF22262F)
            fainted -> Color(if (onDark) 0xFF3A2A31 else 0xFFF4E6E6)
            onDark -> Color(0xFF283146)
            else -> Color.White
        }
        val textColor = if (selected) {
            if (onDark) Color(0xFF1B2030) else Color.White
        } else {
            Color(if (onDark) 0xFFE9EDF5 else 0xFF1E2230)
        }
        val dimColor: Color = textColor.copy(alpha = 0.72f)
        val shown = view.shownName

        // the `>` chevron left of the selected pill
        if (selected) {
            // The chevron sits in the inset gap, starting at 0.28 of the inset and 0.4 of the
            // inset wide, so it ends before the pill begins. It is 32% of the pill height tall.
            Canvas(
                Modifier.align(Alignment.CenterStart)
                    .padding(start = 0.28f * inset)
                    .size(0.4f * inset, 0.32f * rowHeight)
            ) {
                val chevron = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, size.height / 2f)
                    lineTo(0f, size.height)
                }
                // A dark stroke 1.8 times wider is drawn under the white one, giving the chevron
                // an outline that reads on either fill.
                val stroke = size.width * 0.3f
                drawPath(
                    chevron,
                    Color(0xFF22262F),
                    style = Stroke(stroke * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
                drawPath(
                    chevron,
                    Color.White,
                    style = Stroke(stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }

        // `CenterStart` centres the pill-height box vertically in the row. `fillMaxWidth` after
        // the start padding fills whatever width remains past the inset.
        Box(
            Modifier.align(Alignment.CenterStart)
                .padding(start = inset)
                .fillMaxWidth()
                .height(rowHeight)
                .slotClickable(enabled, true, onClick)
                .drawBehind {
                    val pill = CornerRadius(size.height / 2f)
                    // offset drop shadow under the pill
                    drawRoundRect(
                        Color.Black.copy(alpha = if (onDark) 0.35f else 0.22f),
                        topLeft = Offset(0f, 3.dp.toPx()),
                        size = size,
                        cornerRadius = pill
                    )
                    CompanionSkins.MODERN.dropShadow?.let { drawSoftShadow(it, pill.x) }
                    drawRoundRect(fill, cornerRadius = pill)
                    // hairline frame inside the pill
                    val stroke = 1.dp.toPx()
                    val frame = if (selected) Color.White.copy(alpha = 0.18f) else Color(0xFF1E2230).copy(alpha = if (onDark) 0.5f else 0.14f)
                    // The frame is inset by half its stroke, with the radius reduced to match, so
                    // the 1dp line lies wholly inside the pill's edge.
                    drawRoundRect(
                        frame,
                        topLeft = Offset(stroke / 2f, stroke / 2f),
                        size = Size(size.width - stroke, size.height - stroke),
                        cornerRadius = CornerRadius(pill.x - stroke / 2f),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(stroke)
                    )
                }
        ) {
            // A `var`, because it is replaced with `subMetrics` when two lines would overflow.
            var metrics = rememberGbaTextMetrics()
            val subMetrics = rememberGbaTextMetrics(1f)
            // Narrow when the width after the inset is under 3.9 pill heights. A 92dp pill
            // therefore needs about 359dp to count as wide.
            val narrowBody = pillWidth < 3.9f * rowHeight
            // if two text lines don't fit the pill body, the name drops
            // to the smaller metrics
            val bodyBudget = 0.86f * rowHeight
            // The budget is two text lines plus a 2u gap, within 86% of the pill height.
            if (metrics.lineHeight + subMetrics.lineHeight + metrics.u * 2 > bodyBudget) {
                metrics = subMetrics
            }
            // HP numbers appear only on wide bodies, and only if the lines still fit after the
            // possible swap to `subMetrics`.
            val showHpRow = !narrowBody &&
                metrics.lineHeight + subMetrics.lineHeight + metrics.u * 2 <= bodyBudget
            // A gender code of 1 gets a blue ♂ and 2 a pink ♀. Any other value shows no symbol.
            val genderStroked: Pair<String, Color>? = when (view.genderSymbol) {
                1 -> "♂" to Color(0xFF3D7BE8)
                2 -> "♀" to Color(0xFFE5507A)
                else -> null
            }
            // a fainted slot shows "FNT" as its status
            val rowStatus = when {
                // Eggs show no status. For a non-egg at zero HP, "FNT" replaces whatever status
                // the view holds.
                view.isEgg -> ""
                view.hp == 0 -> "FNT"
                else -> view.status
            }

            // The end padding, 30% (narrow) or 42% (wide) of the pill height, keeps text off the
            // pill's rounded right end. The wide case matches `toolBudget` in `modernBadgeRoom`.
            Row(
                Modifier.matchParentSize()
                    .padding(end = (if (narrowBody) 0.30f else 0.42f) * rowHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fixed icon bin
                val iconSize = (if (narrowBody) 0.9f else 1.05f) * rowHeight
                // The bin is 7% wider than the icon. On wide bodies the icon, at 1.05 pill
                // heights, is taller than the pill itself.
                Box(Modifier.width(iconSize * 1.07f)
                    .fillMaxHeight(), Alignment.Center) {
                    MonIcon(
                        view,
                        iconSize,
                        if (fainted) {
                            // A fainted icon is drawn at 55% opacity through a graphics layer.
                            Modifier.graphicsLayerAlpha(0.55f)
                        } else {
                            Modifier
                        }
                    )
                }
                Column(
                    Modifier.weight(1f),
                    Arrangement.Center,
                    Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // On wide bodies the name fills the spare width, pushing gender, status
                        // and level to the right. On narrow bodies it takes only what it needs, so
                        // the gender symbol follows it directly.
                        GbaText(
                            shown,
                            textColor,
                            Color.Transparent,
                            metrics,
                            modifier = Modifier.weight(1f, fill = !narrowBody),
                            singleLine = true
                        )
                        genderStroked?.let { (symbol, color) ->
                            Spacer(Modifier.width(metrics.u * 3))
                            GbaText(symbol, color, Color.Transparent, metrics, singleLine = true)
                        }
                        // Status and level go on the name line only for a wide, non-egg slot.
                        if (!narrowBody && !view.isEgg) {
                            // wide body: status and level share the name line
                            if (rowStatus.isNotEmpty()) {
                                Spacer(Modifier.width(metrics.u * 3))
                                ModernStatusChip(rowStatus, subMetrics)
                            }
                            Spacer(Modifier.width(metrics.u * 4))
                            GbaText(tr("Lv{0}", view.level), dimColor, Color.Transparent, subMetrics, singleLine = true)
                        }
                    }
                    // Eggs get no second row, so they show no HP bar.
                    if (!view.isEgg) {
                        Spacer(Modifier.height(metrics.u * 2))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // narrow body: the status, or else the level,
                            // rides in front of the HP bar
                            if (narrowBody) {
                                if (rowStatus.isNotEmpty()) {
                                    ModernStatusChip(rowStatus, subMetrics)
                                    Spacer(Modifier.width(metrics.u * 3))
                                } else {
                                    GbaText(tr("Lv{0}", view.level), dimColor, Color.Transparent, subMetrics, singleLine = true)
                                    Spacer(Modifier.width(metrics.u * 3))
                                }
                            }
                            // a faint track on the selected pill
                            ModernHpBar(
                                view.hp,
                                view.maxHp,
                                Modifier.weight(1f)
                                    .height(maxOf(5.dp, rowHeight * 0.09f)),
                                if (selected) dimColor.copy(alpha = 0.25f) else null
                            )
                            // Shows HP as text, for example "37/52".
                            if (showHpRow) {
                                Spacer(Modifier.width(metrics.u * 4))
                                GbaText(
                                    view.hp.toString() + "/" + view.maxHp,
                                    dimColor,
                                    Color.Transparent,
                                    subMetrics,
                                    singleLine = true
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Applies a constant alpha through a graphics layer. */
private fun Modifier.graphicsLayerAlpha(a: Float): Modifier =
    this.then(Modifier.graphicsLayer { alpha = a })

/** The stage side of the Modern party window: the front sprite (or the
 *  species icon when there is none) with the type badges below it. */
@Composable
fun ModernPartyStage(view: MonView?, modifier: Modifier = Modifier) {
    // Same empty-box rule as the slot.
    if (view == null) {
        Box(modifier)
        return
    }
    val dex = LocalPartyDex.current
    val density = LocalDensity.current
    val metrics = rememberGbaTextMetrics()
    val u = metrics.u
    Column(
        modifier.padding(u * 8),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // Eggs and a missing dex both yield species 0, which skips the sprite lookup.
        val species = if (view.isEgg || dex == null) 0 else view.species
        val front = if (dex == null || species <= 0) {
            null
        } else {
            // A null result here also falls back to the species icon below.
            rememberFrontSprite(dex, species, view.shiny)
        }
        val stageCard = Modifier.fillMaxWidth().weight(1f)
        Box(stageCard, Alignment.Center) {
            val game = activeGame
            // Game Boy games pass a paper palette to the sprite. Other games pass null.
            val pal = if (isGameBoyGame(game)) OptionColors.gbPaper(game) else null
            if (front != null) {
                TrimmedSprite(front, Modifier.fillMaxSize(0.82f), pal)
            } else {
                // icon scaled by a whole multiple of its 32px cell
                BoxWithConstraints(Modifier.fillMaxSize(0.82f), Alignment.Center) {
                    val boxPx = with(density) { minOf(maxWidth, maxHeight).toPx() }
                    // The icon scales by a whole number of its 32px cell, at least 1. A 150px box
                    // gives 4, so the icon is 128px. Below 32px the icon overflows the box.
                    val cellPx = floor(boxPx / 32f).coerceAtLeast(1f)
                    SpeciesIcon(
                        view.iconAsset,
                        with(density) { (32f * cellPx).toDp() }
                    )
                }
            }
        }
        // Eggs and views with no types get no badge row.
        if (!view.isEgg && view.types.isNotEmpty()) {
            BoxWithConstraints(Modifier.fillMaxWidth(), Alignment.Center) {
                val short = LocalShortCompanion.current
                // smaller badges when short or under 110dp per type
                val typeFontSize = if (
                    short || maxWidth < 110.dp * view.types.size
                ) 12.sp else 16.sp
                Row(
                    horizontalArrangement = Arrangement.spacedBy(u * 3),
                    verticalAlignment = Alignment.Top
                ) {
                    // One badge per type, in the list's order.
                    for (t in view.types) {
                        TypeBadge(t, fontSize = typeFontSize)
                    }
                }
            }
        }
    }
}

/** A folder tab: a rect rounded on its left corners; the open tab reaches
 *  `reach` past its right edge onto the `paper` sheet, with a soft shadow,
 *  and the inner border there is painted over. */
fun DrawScope.drawModernFolderTab(
    open: Boolean,
    paper: Color,
    idle: Color,
    line: Color,
    radius: Float,
    reach: Float
) {
    // The open tab is widened by `reach` so it overlaps the sheet.
    val w = size.width + if (open) reach else 0f
    val h = size.height
    val folder = Path().apply {
        // RoundRect corners run top-left, top-right, bottom-right, bottom-left, so only the two
        // left corners are rounded.
        addRoundRect(RoundRect(0f, 0f, w, h, CornerRadius(radius), CornerRadius.Zero, CornerRadius.Zero, CornerRadius(radius)))
    }
    val px = 1.dp.toPx()
    // soft shadow under the open tab only
    if (open) {
        // The open tab's shadow is a 3dp stroke along its outline, at half the skin shadow's
        // alpha.
        CompanionSkins.MODERN.dropShadow?.let { s -> drawPath(folder, s.copy(alpha = s.alpha * 0.5f), style = Stroke(px * 3)) }
    }
    drawPath(folder, if (open) paper else idle)
    // The 1dp outline follows the whole path. The erase rect below starts 1px left of the tab's
    // own edge and stays 1px inside the top and bottom, so only the right side of the border is
    // removed.
    drawPath(folder, line, style = Stroke(px))
    // erase the inner border so the tab reads as one plane with the sheet
    if (open) drawRect(paper, topLeft = Offset(size.width - px, px), size = Size(reach + px, size.height - 2 * px))
}

/** Places content inside a Modern slot past the pill's inset and icon bin,
 *  trimmed on the right and lifted slightly above the pill's top. */
fun Modifier.modernBadgeRoom(): Modifier = layout { measurable, constraints ->
    val rowHeight = constraints.maxHeight.toFloat()
    // These lines repeat the slot geometry: pill height, the vertical inset that centres the pill,
    // and the start after the pill inset plus 0.9 pill heights. For a 100px row, the pill is 92,
    // vInset is 4, iconStart is 124 and toolBudget is 38, so the content gets maxWidth − 162.
    val pillHeight = pillHeight(rowHeight)
    val vInset = ((rowHeight - pillHeight) / 2f).toInt()
    val iconStart = (modernPillInset(rowHeight) + pillHeight * 0.9f).toInt()
    val toolBudget = 0.42f * pillHeight
    val placeable = measurable.measure(constraints.copy(
        minWidth = 0,
        maxWidth = (constraints.maxWidth - iconStart - toolBudget.toInt()).coerceAtLeast(0),
        minHeight = 0,
        maxHeight = (constraints.maxHeight - vInset).coerceAtLeast(0)
    ))
    // The layout takes the full incoming size. The content's y is vInset − 0.24 × pillHeight; for
    // a 100px row that is 4 − 22 = −18, placing it above the row's top.
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(x = iconStart, y = vInset - (pillHeight * 0.24f)
            .toInt())
    }
}

/** Modern pill geometry scales off the row height. */
private fun pillHeight(rowHeight: Float): Float = rowHeight * 0.92f

/**
 * Shared by the slot and `modernBadgeRoom`, so both place the pill at the same inset.
 */
fun modernPillInset(rowHeight: Float): Float = rowHeight * 0.42f

const val MODERN_LIST_SHARE = 0.56f
const val MODERN_STAGE_ASPECT = 1.15f

/** A soft shadow of [color] under a round rect the size of this draw area with corner [radius]:
 *  four widening, fading layers set a little below the shape. */
fun DrawScope.drawSoftShadow(color: Color, radius: Float) {
    // Layer i grows by i dp on every side, and its top sits at 2dp − i dp, so it hangs lower than
    // it rises. Its alpha is the colour's alpha divided by i + 1: for an alpha of 0.4, the four
    // layers get 0.2, 0.133, 0.1 and 0.08. Overlapping layers darken toward the shape.
    val step = 1.dp.toPx()
    for (i in 1..4) {
        val grow = i * step
        drawRoundRect(
            color.copy(alpha = color.alpha / (i + 1)),
            topLeft = Offset(-grow, step * 2 - grow),
            size = Size(size.width + 2 * grow, size.height + 2 * grow),
            cornerRadius = CornerRadius(radius + grow),
        )
    }
}
