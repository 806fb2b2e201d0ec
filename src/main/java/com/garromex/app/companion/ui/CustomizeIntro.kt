/*
 * Builds two Compose overlays that introduce the app's views and customisation options, plus the
 * small Canvas sketches they show for each AppView. CustomizeIntro and AppViewIntro share one
 * layout: an OptionOverlay holding a title window and a scrolling list window with text, a row of
 * AppViewPreview sketches and buttons. Both switch to a tighter layout when the bounded height is
 * under 400 dp. AppViewPreview draws MODERN as a smooth, rounded sketch and every other view as a
 * pixel-style sketch built from drawPixelBox and drawFramed, which share the pixel size p, and
 * both sketches take their card colours from COVERS.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.AppView
import kotlin.math.max

// Intro card for the customisation features, with a small preview of each view.
// Dismissing it counts as LATER when that option is offered, else as NO THANKS.
@Composable
fun CustomizeIntro(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    hasLater: Boolean,
    onTry: () -> Unit,
    onLater: () -> Unit,
    onNoThanks: () -> Unit,
) {
    // The title window's back action below makes the same choice, so leaving the card either way
    // reports one outcome.
    OptionOverlay(if (hasLater) onLater else onNoThanks, Modifier.widthIn(max = 720.dp)) {
        // Short available height (e.g. landscape phones): tighter spacing and smaller previews.
        BoxWithConstraints {
            // The height check needs a bounded parent, so an unbounded height never counts as
            // compact; a bounded maxHeight of 360 dp gives true.
            val compact = constraints.hasBoundedHeight && maxHeight < 400.dp
            Column {
                // The title window's back action repeats the dismissal choice made for the
                // overlay.
                OptionTitleWindow(tr("NEW: MAKE IT YOURS"), m, onBack = if (hasLater) onLater else onNoThanks)
                Spacer(Modifier.height(m.u * 4))
                OptionListWindow(m, Modifier.fillMaxWidth()) {
                    // Scroll comes before padding, so the padding sits inside the scrolled content
                    // and moves with it.
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(m.u * 4)) {
                        // The two sentences are translated separately and joined with one space,
                        // so each keeps its own translation entry.
                        GbaText(
                            tr("This update brings new ways to change how PokéDaisy looks: a smooth MODERN view, more themes, fonts and text sizes, and a tab bar you can move.") +
                                " " +
                                tr("CUSTOMIZE walks you through them, with a preview of each. It's in SETTINGS > LOOK too."),
                            color = OptionColors.label,
                            shadow = OptionColors.labelShadow,
                            metrics = small,
                            modifier = Modifier.padding(horizontal = m.u * 4),
                            Int.MAX_VALUE,
                        )
                        // The gap is three units of m.u when compact and six otherwise; the same
                        // rule sets the gap after the previews.
                        Spacer(Modifier.height(m.u * (if (compact) 3 else 6)))
                        // One side-by-side preview per view.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(m.u * 8)) {
                            // Each view gets a column weighted 1f, so all previews share the row
                            // width equally after the spacing.
                            AppView.entries.forEach { view ->
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Height follows from the 1.6 aspect ratio: in a 300 px column
                                    // a preview is 240 by 150 px normally, or 96 by 60 px when
                                    // compact.
                                    AppViewPreview(view, Modifier.fillMaxWidth(if (compact) 0.32f else 0.8f).aspectRatio(1.6f))
                                }
                            }
                        }
                        Spacer(Modifier.height(m.u * (if (compact) 3 else 6)))
                        // The shared height modifier keeps all three buttons the same height: 1.2
                        // row heights when compact and 1.3 otherwise.
                        val buttonModifier = Modifier.height(m.rowHeight * (if (compact) 1.2f else 1.3f))
                        OptionButton(tr("TRY IT"), m, onTry, buttonModifier.fillMaxWidth(), value = true)
                        Spacer(Modifier.height(m.u * 3))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(m.u * 4)) {
                            // Without hasLater, NO THANKS is the only weighted button and takes
                            // the whole row.
                            if (hasLater) OptionButton(tr("LATER"), m, onLater, buttonModifier.weight(1f))
                            OptionButton(tr("NO THANKS"), m, onNoThanks, buttonModifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

// View picker intro: shows a preview of each view; tapping a preview or its button picks it.
@Composable
fun AppViewIntro(
    m: GbaTextMetrics,
    small: GbaTextMetrics,
    current: AppView,
    onPick: (AppView) -> Unit,
    onKeep: () -> Unit,
) {
    // Every way out of this overlay reports onKeep, and the title's back action below does the
    // same.
    OptionOverlay(onKeep, Modifier.widthIn(max = 720.dp)) {
        // Short available height: same compact layout as in CustomizeIntro.
        BoxWithConstraints {
            val compact = constraints.hasBoundedHeight && maxHeight < 400.dp
            Column {
                OptionTitleWindow(tr("NEW: PICK A VIEW"), m, onBack = onKeep)
                Spacer(Modifier.height(m.u * 4))
                OptionListWindow(m, Modifier.fillMaxWidth()) {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(m.u * 4)) {
                        GbaText(
                            tr("PokéDaisy now comes in two looks: RETRO, the pixel look you know, and MODERN, smooth and round like the newer games.") +
                                " " + tr("Change it any time in SETTINGS > VIEW."),
                            color = OptionColors.label,
                            shadow = OptionColors.labelShadow,
                            metrics = small,
                            modifier = Modifier.padding(horizontal = m.u * 4),
                            Int.MAX_VALUE,
                        )
                        Spacer(Modifier.height(m.u * (if (compact) 3 else 6)))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(m.u * 8)) {
                            AppView.entries.forEach { view ->
                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // The click modifier comes after the size modifiers, so the
                                    // tap area is exactly the drawn preview; tapping it does the
                                    // same as the button beneath.
                                    AppViewPreview(view, Modifier.fillMaxWidth(if (compact) 0.32f else 0.86f).aspectRatio(1.6f).soundClickable { onPick(view) })
                                    Spacer(Modifier.height(m.u * (if (compact) 2 else 4)))
                                    // Only the button for the current view gets value true.
                                    OptionButton(
                                        view.label, m, { onPick(view) },
                                        Modifier.fillMaxWidth().height(m.rowHeight * (if (compact) 1.25f else 1.3f)),
                                        value = view == current,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(m.u * (if (compact) 3 else 6)))
                        // This button keeps 1.2 row heights in both layouts.
                        OptionButton(tr("KEEP MY CURRENT LOOK"), m, onKeep, Modifier.fillMaxWidth().height(m.rowHeight * 1.2f))
                    }
                }
            }
        }
    }
}

// Miniature sketch of the app drawn in the given view's style.
@Composable
fun AppViewPreview(view: AppView, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        when (view) {
            // Any view other than MODERN falls through to the pixel sketch.
            AppView.MODERN -> drawModernMini(this)
            else -> drawRetroMini(this)
        }
    }
}

private fun drawModernMini(scope: DrawScope) {
    val w = scope.size.width
    val h = scope.size.height
    // The corner is 3.5% of the width, so a 240 px canvas gives 8.4 px; it also serves as the rail
    // dot radius.
    val corner = w * 0.035f

    // Screen background.
    scope.drawRoundRect(Brush.verticalGradient(listOf(Color(0xFFF3F6FD), Color(0xFFE4EBFA))), cornerRadius = CornerRadius(corner))
    // Header bar: rounded gradient top, squared-off lower edge.
    scope.drawRoundRect(
        Brush.verticalGradient(listOf(Color(0xFF5585EE), Color(0xFF3463D6))),
        size = Size(w, h * 0.17f),
        cornerRadius = CornerRadius(corner),
    )
    // This rectangle covers 10% to 17% of the height in the bar's bottom colour, hiding the
    // rounded lower corners; at h = 150 that is 15 to 25.5 px.
    scope.drawRect(Color(0xFF3463D6), topLeft = Offset(0f, h * 0.10f), size = Size(w, h * 0.07f))
    // A corner radius of h is far larger than the bar, which rounds its ends fully into a pill;
    // titleH also sets the gap between cards.
    val titleH = h * 0.045f
    scope.drawRoundRect(
        Color.White, topLeft = Offset(w * 0.05f, h * 0.065f), size = Size(w * 0.24f, titleH),
        cornerRadius = CornerRadius(h),
    )

    // Left rail: three dots, the first one selected.
    val railW = w * 0.15f
    // Dots are centred in the rail at 30%, 50% and 70% of the height.
    for (i in 0 until 3) {
        scope.drawCircle(
            Color(if (i == 0) 0xFF3D6FE0 else 0xFFC6D0E4), radius = corner,
            center = Offset(railW / 2f, h * (0.30f + i * 0.20f)),
        )
    }

    // Right: three cards with a soft shadow, a cover and two text lines.
    val infoX = railW + w * 0.02f
    // The card width leaves a right margin of 4% of the width.
    val infoW = w - infoX - w * 0.04f
    val cardH = h * 0.2f
    for (i in 0 until 3) {
        // Cards step down by card height plus titleH; at h = 150 they start at 34.5, 71.25 and 108
        // px, and the last ends at 138 px.
        val cardY = h * 0.23f + i * (cardH + titleH)
        // Three translucent layers are drawn from the widest offset to the smallest, so
        // overlapping alpha darkens closest to the card; the offsets are in raw pixels and do not
        // scale with the canvas.
        for (step in 3 downTo 1) {
            scope.drawRoundRect(
                Color(0x141B2A55), topLeft = Offset(infoX - step * 0.6f, cardY + step * 1.2f),
                size = Size(infoW + step * 1.2f, cardH + step * 0.6f), cornerRadius = CornerRadius(corner * 1.4f + step),
            )
        }
        // The first card is tinted, matching the selected first dot.
        scope.drawRoundRect(
            if (i == 0) Color(0xFFE5EDFF) else Color.White, topLeft = Offset(infoX, cardY), size = Size(infoW, cardH),
            cornerRadius = CornerRadius(corner * 1.4f),
        )
        // The inset is 14% of the card height; the cover square fills the height between two
        // insets, and the inset is also the height of the first text line.
        val inset = cardH * 0.14f
        val artSize = cardH - 2 * inset
        scope.drawRoundRect(
            COVERS[i], topLeft = Offset(infoX + inset, cardY + inset),
            size = Size(artSize, artSize), cornerRadius = CornerRadius(artSize * 0.22f),
        )
        // Text lines start one inset to the right of the cover.
        val lineX = 2 * inset + infoX + artSize
        scope.drawRoundRect(Color(0xFF232B40), topLeft = Offset(lineX, cardY + cardH * 0.3f), size = Size(infoW * 0.42f, inset), cornerRadius = CornerRadius(h))
        scope.drawRoundRect(Color(0xFFB4BDD0), topLeft = Offset(lineX, cardY + cardH * 0.58f), size = Size(infoW * 0.28f, cardH * 0.1f), cornerRadius = CornerRadius(h))
    }
}

private fun drawRetroMini(scope: DrawScope) {
    val w = scope.size.width
    val h = scope.size.height
    // For a 240 px canvas p is 2 px; the floor of 1 keeps tiny canvases from using sub-pixel
    // steps.
    val p = max(w / 120f, 1f) // scaled-down pixel size

    // Background with a sparse dot grid.
    drawPixelBox(p, scope, Color(0xFFF6F2F7), 0f, 0f, w, h)
    // Dots are one p square every 6p in both directions, starting at the origin and drawn over the
    // background box.
    var py = 0f
    while (py < h) {
        var px = 0f
        while (px < w) {
            scope.drawRect(Color(0xFFE4DCE8), topLeft = Offset(px, py), size = Size(p, p))
            px += 6 * p
        }
        py += 6 * p
    }

    // Header window with a title bar.
    val detailX = w * 0.15f
    val gap = 3 * p
    val listX = detailX + gap
    // The header starts 3p right of detailX, and its width ends it at w - 3p, so the right margin
    // matches the 3p top gap.
    drawFramed(p, scope, listX, gap, w - detailX - 6 * p, h * 0.15f, Color(0xFF001A52), Color(0xFF9CB1DE), Color(0xFF314E8C))
    val typeSize = p * 8
    // A notch of false keeps this thin title bar a plain rectangle.
    drawPixelBox(p, scope, Color.White, detailX + typeSize, gap + h * 0.055f, w * 0.2f, gap, notch = false)

    // Left rail: three squares, the first one selected.
    for (i in 0 until 3) {
        // Subtracting 4p centres the 8p square in the rail.
        val typeX = detailX / 2f - 4 * p
        // Squares sit at 27%, 47% and 67% of the height; only the first is red.
        drawPixelBox(p, scope, Color(if (i == 0) 0xFFD63A3A else 0xFF8C8C94), typeX, h * (0.27f + i * 0.20f), typeSize, typeSize)
    }

    // Right: three framed cards, each with a cover and two text lines.
    val listW = w - listX - gap
    val rowH = h * 0.2f
    for (i in 0 until 3) {
        // Rows are separated by gap; at h = 150 and p = 2, rowH is 30 and rows start at 36, 72 and
        // 108 px.
        val rowY = h * 0.24f + i * (rowH + gap)
        drawFramed(
            p, scope, listX, rowY, listW, rowH,
            Color(0xFF00226B), Color(0xFF9CB1DE), if (i == 0) Color(0xFFFFE7FF) else Color(0xFFF7FFFF),
        )
        // The cover frame is inset 4p inside the card, and the cover itself sits one p inside that
        // frame.
        val cardPad = 4 * p
        val artSize = rowH - 2 * cardPad
        val artX = listX + cardPad
        val artY = rowY + cardPad
        drawPixelBox(p, scope, Color(0xFF29313A), artX, artY, artSize, artSize) // cover frame
        val coverSize = artSize - 2 * p
        drawPixelBox(p, scope, COVERS[i], artX + p, artY + p, coverSize, coverSize)
        val lineX = listX + 2 * cardPad + artSize
        // The text bars are 3p and 2p high and skip the notch, because they are thin.
        drawPixelBox(p, scope, Color(0xFF4A4239), lineX, rowY + rowH * 0.3f, listW * 0.42f, gap, notch = false)
        drawPixelBox(p, scope, Color(0xFFA9A49C), lineX, rowY + rowH * 0.6f, listW * 0.28f, 2 * p, notch = false)
    }
}

// Filled box; with notch, its corner pixels are left out for a rounded pixel look.
private fun drawPixelBox(p: Float, scope: DrawScope, color: Color, x: Float, y: Float, width: Float, height: Float, notch: Boolean = true) {
    // A zero or negative size draws nothing, which happens when drawFramed shrinks a very small
    // box past its borders.
    if (width <= 0f || height <= 0f) return
    // A box under 3p in either direction is too small to lose its corners cleanly, so it is drawn
    // whole.
    if (!notch || width < 3 * p || height < 3 * p) {
        scope.drawRect(color, topLeft = Offset(x, y), size = Size(width, height))
        return
    }
    // These two rectangles overlap as a plus shape, one narrowed by p on each side and one
    // shortened by p top and bottom, leaving the four p-by-p corners empty.
    scope.drawRect(color, topLeft = Offset(x + p, y), size = Size(width - 2 * p, height))
    scope.drawRect(color, topLeft = Offset(x, y + p), size = Size(width, height - 2 * p))
}

// Window with a one-pixel outer and inner border around the fill.
private fun drawFramed(p: Float, scope: DrawScope, x: Float, y: Float, width: Float, height: Float, outer: Color, inner: Color, fill: Color) {
    // The layers are drawn in order, each inset by one more p, so the inner colour shows as a
    // one-p ring and the fill starts 2p in; each layer gets its own notched corners.
    drawPixelBox(p, scope, outer, x, y, width, height)
    drawPixelBox(p, scope, inner, x + p, y + p, width - 2 * p, height - 2 * p)
    drawPixelBox(p, scope, fill, x + 2 * p, y + 2 * p, width - 4 * p, height - 4 * p)
}

/**
 * Both sketches index this list by card number, 0 to 2, across their three cards.
 */
private val COVERS = listOf(Color(0xFFD63A3A), Color(0xFF6A3CB8), Color(0xFF2FA88E))
