package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.activeGame
import com.garromex.app.companion.i18n.ModernCase
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.DarkMode
import kotlin.math.max
import kotlin.math.min

/** Party backdrop: a vertical tint gradient crossed by translucent diagonal stripes. */
@Composable
fun XyBackdrop(modifier: Modifier = Modifier.fillMaxSize(), tint: XyTint = XyTint.GREEN) {
    Canvas(modifier) {
        drawRect(Brush.verticalGradient(listOf(tint.backTop, tint.backBottom)))
        // Spacing is 1/64 of the width but never below 4 px. For example, 1080 px wide gives about
        // 16.9 px spacing and 4.7 px stripes.
        val block = max(size.width / 64f, 4f)
        val stripe = max(0.28f * block, 1f)
        // Starting one height left of zero lets the 45° stripes also cover the bottom-left corner.
        var x = -size.height
        while (x < size.width) {
            drawLine(tint.stripe.copy(alpha = 0.35f),
                Offset(x, size.height), Offset(x + size.height, 0f), stripe)
            x += block
        }
    }
}

@Composable
fun XyPartyScreen(
    party: List<MonView>,
    onMonClick: (MonView) -> Unit,
    tint: XyTint = XyTint.GREEN,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Constraints are in pixels. Every size below is pixels and is converted to dp only when
        // passed to size().
        val W = constraints.maxWidth.toFloat()
        val H = constraints.maxHeight.toFloat()
        val gap = W * 0.02f
        var cellW = ((W - 3 * gap) / 2f)
        var cellH = (cellW * .37f)
        // stagger: the right column sits this much lower than the left
        var stagger = cellH * 0.28f
        val totalH = cellH * 3 + gap * 2 + stagger
        // Only ever shrinks. The factor applies to cells and stagger but not to gaps, so the grid
        // still fits, with top margin gap * fit. For example, W=1000 and H=500 give cellW=470,
        // cellH≈174, stagger≈49 and totalH≈610, so fit≈0.754.
        val fit = (H - gap * 2) / totalH
        if (fit < 1f) { cellW *= fit; cellH *= fit; stagger *= fit }
        val totalHFit = cellH * 3 + gap * 2 + stagger
        val left0 = (W - (cellW * 2 + gap)) / 2f
        val top0 = (H - totalHFit) / 2f
        val density = androidx.compose.ui.platform.LocalDensity.current

        // At most six members: even indices go in the left column and odd ones in the right,
        // lowered by stagger. Index i sits on row i / 2.
        party.take(6).forEachIndexed { i, mon ->
            val c = i % 2
            val r = i / 2
            val x = left0 + c * (cellW + gap)
            val y = top0 + r * (cellH + gap) + if (c == 1) stagger else 0f
            val src = remember { MutableInteractionSource() }
            XyPartySlot(
                mon, cellW, cellH, tint = tint,
                modifier = Modifier
                    .offset { IntOffset(x.toInt(), y.toInt()) }
                    .size(with(density) { cellW.toDp() }, with(density) { cellH.toDp() })
                    .clickable(interactionSource = src, indication = null) { onMonClick(mon) },
            )
        }
    }
}

/**
 * One party member card: pill background, level tab, icon, name, gender sign, HP bar
 * and status tag. [selected] switches to the enlarged layout used by the modern picker.
 */
@Composable
fun XyPartySlot(
    mon: MonView, cellW: Float, cellH: Float,
    modifier: Modifier = Modifier,
    tint: XyTint = XyTint.GREEN,
    selected: Boolean = false,
) {
    val face = if (selected) 0.82f else 1f
    val icon = if (selected) 0.78f else 0.92f
    val side = if (selected) 0.31f else 0.22f
    // In XyPartyScreen cellH is exactly cellW * .37, so u equals cellH there. Taller cells are
    // capped by width instead.
    val u = min(cellH, cellW * .37f)
    val base = u * .88f // base size for icon and texts
    val density = androidx.compose.ui.platform.LocalDensity.current
    Box(modifier) {
        // The pill starts 12% down so the level tab, drawn afterwards, overlaps its top edge.
        Canvas(Modifier.fillMaxSize()) { drawXyPill(Rect(0f, cellH * .12f, cellW, cellH), u, tint) }

        // level tab
        Box(Modifier.offset { IntOffset((cellW * .56f).toInt(),
                (cellH * .14f - u * (if (selected) .10f else .14f)).toInt()) }
            .size(with(density) { min(cellW * .36f, u * .97f).toDp() },
                with(density) { (u * .28f).toDp() }),
            contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) { drawXyTab(tint) }
            if (!mon.isEgg) XyText(tr("LV {0}", mon.level), u * (if (selected) .15f else .2f), Color.White,
                Color.Black, u * .025f)
        }
        // front icon; it sits a little lower when a picture is available
        val borderY = cellH * .12f
        val navy = cellH - borderY
        // With pad .5 the icon is centred on the pill body. The larger .67 lifts it.
        val pad = if (localPokemonPictures.current != null && !mon.isEgg && mon.species > 0) .5f else .67f
        val api = androidx.compose.ui.platform.LocalDensity.current
        MonIcon(mon, api.run { (u * .88f * icon).toDp() },
            Modifier.offset {
                IntOffset((cellW * .035f).toInt(), (borderY + navy * .5f - u * .88f * icon * pad).toInt())
            })
        // name
        Box(Modifier.offset {
                // The name never starts left of 29% of the width, so it clears the icon even when
                // side is .22.
                IntOffset((cellW * max(side, 0.29f)).toInt(),
                    (borderY + navy * .12f).toInt()) }
            .width(with(density) { (cellW * .5f).toDp() }), contentAlignment = Alignment.TopStart) {
            XyText(if (modernView) ModernCase.of(mon.shownName) else mon.shownName,
                base * .3f * face, XyColors.name, Color.Transparent, 0f, weight = FontWeight.Medium) }

        val sym = when (mon.genderSymbol) { 1 -> "♂" to XyColors.male; 2 -> "♀" to XyColors.female; else -> null }
        if (sym != null && !mon.isEgg) {
            Box(Modifier.offset { IntOffset((cellW * 0.84f).toInt(), (borderY + navy * .1f).toInt()) }) {
                XyText(sym.first, base * .32f * face, sym.second, Color.White,
                    base * .02f)
            }
        }

        if (!mon.isEgg) {
            val gauge = base * .17f
            val barH = min(navy * .14f, gauge)
            val barTop = borderY + navy * (if (selected) .55f else .63f) - barH / 2f
            // For cellW=400 and side .22, the bar runs from x=88 to x=288.
            val bar = Rect(side * cellW, barTop, 0.72f * cellW, barTop + barH)
            Canvas(Modifier.fillMaxSize()) { drawXyHpBar(bar, mon.hp, mon.maxHp) }
            // 1.6 × height matches the label plate width drawn in drawXyHpBar, so the text centres
            // on the plate.
            Box(Modifier.offset { IntOffset(bar.left.toInt(), bar.top.toInt()) }
                .size(with(density) { (bar.height * 1.6f).toDp() },
                    with(density) { bar.height.toDp() }),
                contentAlignment = Alignment.Center) {
                XyText(tr("HP"), bar.height * .62f, Color.Black, Color.Transparent, 0f)
            }
            if (selected) {
                // HP numbers below the bar, right of the label
                Box(Modifier.offset {
                        IntOffset((bar.left + bar.height * 1.8f).toInt(),
                            (bar.bottom + bar.height * 0.15f).toInt()) }) {
                    XyText("${mon.hp}/${mon.maxHp}", gauge, XyColors.name, Color.Transparent, 0f,
                        weight = FontWeight.Medium)
                }
            } else {
                Box(Modifier.offset { IntOffset((bar.left + bar.height * 0.4f).toInt(),
                    (borderY + navy * .71f).toInt()) }) {
                    // white numbers with a black outline
                    XyText("${mon.hp}/${mon.maxHp}", base * .25f, Color.White, Color.Black,
                        base * .03f)
                }
            }

            // status tag; a fainted member shows FNT
            val tag = if (mon.hp == 0) "FNT" else mon.status
            if (tag.isNotEmpty()) {
                Box(Modifier.offset { IntOffset((cellW * 0.74f).toInt(), (borderY + navy * .55f).toInt()) }) {
                    XyStatusTag(tag, base * .2f * face)
                }
            }
        }
    }
}

@Composable
fun XyStatusTag(status: String, textSize: Float) {
    // Any other code, including unknown ones, falls back to red.
    val fill = when (status) {
        "BRN" -> Color(0xFFE06030); "PAR" -> Color(0xFFD8B020)
        "SLP" -> Color(0xFF8A8A8A); "PSN", "TOX" -> Color(0xFFA040C0)
        "FRZ" -> Color(0xFF50A8E0)
        else -> Color(0xFFC03030)
    }
    Box(Modifier.drawBehind { drawRoundRect(fill, cornerRadius = CornerRadius(size.height / 2)) },
        contentAlignment = Alignment.Center) {
        // The spaces pad the text away from the rounded ends.
        XyText(" $status ", textSize, Color.White, Color.Black.copy(alpha = 0.5f),
            textSize * 0.08f)
    }
}

/**
 * The card pill: drop shadow, tint outline, gradient rim and a cream face whose lower
 * part is shaded below a wavy edge.
 */
fun DrawScope.drawXyPill(r: Rect, h: Float, tint: XyTint = XyTint.GREEN) {
    // Half-height corners make both ends full semicircles.
    val capR = r.height / 2f
    // Drawn first and shifted down by 4% of h so only a sliver shows below the outline. Each later
    // layer covers the one before.
    drawRoundRect(Color.Black.copy(alpha = 0.22f), Offset(r.left, r.top + h * 0.04f), r.size,
        CornerRadius(capR)) // depth shadow under the shell
    drawRoundRect(tint.outline, r.topLeft, r.size, CornerRadius(capR))
    // tint rim inside the outline
    val rim = r.deflate(h * 0.025f)
    drawRoundRect(
        Brush.verticalGradient(listOf(tint.rimTop, tint.rimBottom), rim.top, rim.bottom),
        rim.topLeft, rim.size, CornerRadius(rim.height / 2f),
    )
    // cream face inside the rim
    val face = rim.deflate(h * 0.07f)
    val cream = CornerRadius(face.height / 2f)
    drawRoundRect(
        Brush.verticalGradient(listOf(XyColors.faceTop, XyColors.faceBottom), face.top, face.bottom),
        face.topLeft, face.size, cream,
    )
    // shaded lower area with a cubic wave as its top edge, clipped to the face
    val path = Path()
    path.moveTo(face.left, face.top + face.height * 0.62f)
    path.cubicTo(
        face.left + face.width * 0.35f, face.top + face.height * 0.45f,
        face.left + face.width * 0.65f, face.top + face.height * 0.78f,
        face.right, face.top + face.height * 0.55f,
    )
    path.lineTo(face.right, face.bottom)
    path.lineTo(face.left, face.bottom)
    path.close()
    // Clipping to the face's rounded shape keeps the square bottom corners of the wave area inside
    // the cream ends.
    val clip = Path().apply { addRoundRect(RoundRect(face, cream)) }
    clipPath(clip) { drawPath(path, color = XyColors.faceLow) }
}

/** The level tab: a rounded outline with a vertical tint gradient inside. */
fun DrawScope.drawXyTab(tint: XyTint = XyTint.GREEN) {
    drawRoundRect(tint.outline, cornerRadius = CornerRadius(size.height / 2))
    // Inset by 8% of the height on every side, so the outline shows as an even border.
    val face = Rect(size.height * 0.08f, size.height * 0.08f,
        size.width - size.height * 0.08f, size.height * 0.92f)
    drawRoundRect(
        Brush.verticalGradient(listOf(tint.tabTop, tint.tabBottom), face.top, face.bottom),
        face.topLeft, face.size, CornerRadius(face.height / 2),
    )
}

/**
 * HP bar: rounded frame, an "HP" label plate at the left end and a gauge whose fill
 * color steps from high to mid to low as HP drops.
 */
fun DrawScope.drawXyHpBar(r: Rect, hp: Int, maxHp: Int) {
    drawRoundRect(XyColors.hpFrame, r.topLeft, r.size, CornerRadius(r.height / 2))
    // the HP label plate at the left end
    val plate = Rect(r.left, r.top, r.left + r.height * 1.6f, r.bottom).deflate(r.height * 0.12f)
    drawRoundRect(XyColors.hpLabel, plate.topLeft, plate.size, CornerRadius(plate.height / 2))
    // gauge channel right of the plate
    val inner = Rect(plate.right + r.height * 0.15f, r.top + r.height * 0.18f,
        r.right - r.height * 0.25f, r.bottom - r.height * 0.18f)
    // A non-positive maxHp gives an empty gauge rather than dividing by zero. HP above max is
    // clamped to a full gauge.
    val frac = if (maxHp > 0) (hp.toFloat() / maxHp).coerceIn(0f, 1f) else 0f
    if (frac > 0f) {
        // Thresholds are strict. 51/100 is high, 30/100 is mid, and exactly 20/100 is already low.
        val (top, bottom) = when { frac > .5f -> XyColors.hpHigh to XyColors.hpHighDark
            frac > .2f -> XyColors.hpMid to XyColors.hpMidDark; else -> XyColors.hpLow to XyColors.hpLowDark }
        drawRoundRect(Brush.verticalGradient(listOf(top, bottom), inner.top, inner.bottom),
            inner.topLeft, Size(inner.width * frac, inner.height), CornerRadius(inner.height / 2))
    }
}

/**
 * Derives a full tint from one base color by blending it toward black, white or, in
 * dark mode, a deep navy.
 */
fun XyTint.Companion.of(base: Color, dark: Boolean): XyTint {
    fun mix(a: Color, b: Color, t: Float): Color = lerp(a, b, t)
    val deep = Color(0xFF151B2B) // dark-mode blend target
    // Only the last three colors depend on dark mode. The first five always blend toward black or
    // white.
    return XyTint(
        mix(base, Color.Black, 0.45f),
        mix(base, Color.White, 0.55f),
        base,
        mix(base, Color.White, 0.40f),
        mix(base, Color.Black, 0.25f),
        if (dark) mix(base, deep, 0.72f) else mix(base, Color.White, 0.74f),
        if (dark) mix(base, deep, 0.82f) else mix(base, Color.White, 0.56f),
        if (dark) mix(base, deep, 0.55f) else mix(base, Color.White, 0.30f),
    )
}

/**
 * Tint for the modern party board: the active game's own palette when the skin asks
 * for it, otherwise derived from the header color.
 */
@Composable
fun modernPartyTint(): XyTint = if (CompanionSkins.n3dsOwnLook) {
    XyTint.forGame(activeGame)
} else {
    val base = OptionColors.headerFill
    val dark = DarkMode.on
    // Keyed on color and mode so the tint is derived again only when either changes.
    remember(base, dark) { XyTint.of(base, dark) }
}

/** Restricts the content to the level-tab area of an inset card and places it there. */
fun Modifier.xyBadgeRoom(): Modifier = layout { m, c ->
    val W = c.maxWidth
    val H0 = c.maxHeight
    val inset = H0 * 0.045f
    val inW = W - 2 * inset
    val u0 = min(H0 - 2 * inset, inW * 0.37f)
    val bx0 = (0.12f * inW + inset).toInt()
    val p = m.measure(c.copy(minWidth = 0, minHeight = 0,
        maxWidth = max((inW * 0.56f + inset).toInt() - bx0, 0),
        maxHeight = (u0 * 0.30f).toInt()))
    layout(W, H0) { p.place(bx0, inset.toInt()) }
}

@Composable
fun ModernXySlot(
    mon: MonView?, showArcs: Boolean, onClick: () -> Unit,
    tint: XyTint,
    modifier: Modifier = Modifier, enabled: Boolean = true,
) {
    // An empty Box still occupies the slot's space but is not clickable.
    if (mon == null) {
        Box(modifier)
        return
    }
    BoxWithConstraints(modifier.slotClickable(enabled, true, onClick)) {
        val W = constraints.maxWidth.toFloat()
        val H = constraints.maxHeight.toFloat()
        val inset = H * 0.045f
        val density = LocalDensity.current
        // the card fills the slot minus a small inset on every side
        val inW = W - 2 * inset
        val inH = H - 2 * inset
        Box(Modifier.offset { IntOffset(inset.toInt(), inset.toInt()) }
            .size(density.run { inW.toDp() }, density.run { inH.toDp() })) {
            XyPartySlot(
                mon, inW, inH, tint = tint, selected = true,
            )
        }
        if (showArcs) Canvas(Modifier.fillMaxSize()) {
            // arcs around the two rounded ends of the card's pill
            val rim = Rect(inset, inset + (H - 2 * inset) * 0.12f, W - inset, H - inset)
            // Half the pill height plus part of the inset, so the arcs run just outside the pill
            // within the slot's margin.
            val r = rim.height / 2f + 0.55f * inset
            val stroke = Stroke(inset * 0.75f, cap = StrokeCap.Round)
            val arc = Color(0xFFE8423C)
            val center = Offset(rim.left + rim.height / 2f, rim.center.y)
            // a 55° arc of radius r around c, starting at the given angle
            fun vee(c: Offset, start: Float) {
                val tl = Offset(c.x - r, c.y - r)
                drawArc(arc, start, 55f, false, tl, Size(2 * r, 2 * r), style = stroke)
            }
            // Compose measures angles clockwise from three o'clock. The left pair covers 192–247°
            // and 113–168°, the right pair 293–348° and 12–67°. That leaves both horizontal tips,
            // around 180° and 0°, open.
            vee(center, 192f); vee(center, 113f)
            vee(Offset(rim.right - rim.height / 2f, rim.center.y), 293f); vee(Offset(rim.right - rim.height / 2f, rim.center.y), 12f)
        }
    }
}
