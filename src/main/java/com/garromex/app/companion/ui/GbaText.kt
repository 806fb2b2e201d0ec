package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.dp
import com.garromex.app.companion.i18n.ModernCase
import com.garromex.app.companion.ui.theme.AppFont
import com.garromex.app.companion.ui.theme.AppFonts
import com.garromex.app.companion.ui.theme.AppViews
import com.garromex.app.companion.ui.theme.FontChoice
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlin.math.roundToInt

/** Font pixels per em of the pixel faces: a glyph cell is 16 font pixels tall. */
private const val EM_PIXELS = 16f

/**
 * The text metrics for [unit] times the app's text size, in the worn [font]. The GBA pixel [u]
 * scales with both, in whole physical pixels. A pixel face keeps whole pixels for its font pixel
 * too, so its glyphs stay crisp; a smooth face takes the unrounded size times its optical
 * [FontChoice.sizeScale]. The font is 16 font pixels to the em, the line one em and the row 1.25
 * of it, measured in GBA pixels so every face lines up on the same rows.
 */
internal fun gbaTextMetrics(density: Density, unit: Float, sizeFactor: Float, font: FontChoice): GbaTextMetrics =
    with(density) {
        val exact = 20.dp.toPx() / EM_PIXELS * unit * sizeFactor
        val px = exact.roundToInt().coerceAtLeast(1)
        val fontPixel = if (font.pixel) px.toFloat() else exact * font.sizeScale
        GbaTextMetrics(
            px = px,
            u = px.toDp(),
            fontSize = (EM_PIXELS * fontPixel).toSp(),
            fontPixel = fontPixel,
            lineHeight = (EM_PIXELS * px).toDp(),
            rowHeight = (EM_PIXELS * 1.25f * px).toDp(),
        )
    }

/** [gbaTextMetrics] for this composition's density, the app's text size and its worn font. */
@Composable
fun rememberGbaTextMetrics(unit: Float = 1f): GbaTextMetrics {
    val density = LocalDensity.current
    val factor = AppFonts.currentSize.factor
    val font = AppFonts.current
    // CUSTOM's scale follows the worn file, so it is part of the key.
    val scale = font.sizeScale
    return remember(density, unit, factor, font, scale) { gbaTextMetrics(density, unit, factor, font) }
}

/** The text style GBA text is drawn in: [family] at the metrics' size and line, squeezed by [scaleX]. */
fun gbaTextStyle(family: FontFamily, metrics: GbaTextMetrics, scaleX: Float = 1f): TextStyle =
    TextStyle(
        fontFamily = family,
        fontSize = metrics.fontSize,
        lineHeight = metrics.fontSize * (metrics.lineHeight.value / (EM_PIXELS * metrics.u.value)),
        textGeometricTransform = if (scaleX != 1f) TextGeometricTransform(scaleX = scaleX) else null,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

/**
 * Text as the GBA draws it: [color] ink over a hard one-font-pixel [shadow] to the right, below and
 * diagonally below-right. A transparent shadow draws none. The text keeps one font pixel of room at
 * its end for the shadow. [maxLines] lines at most; [singleLine] never wraps; [truncate] ends an
 * overlong line with an ellipsis instead of cutting it.
 */
@Composable
fun GbaText(
    text: String,
    color: Color,
    shadow: Color = Color.Transparent,
    metrics: GbaTextMetrics,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    bold: Boolean = false,
    singleLine: Boolean = false,
    truncate: Boolean = false,
    font: FontFamily? = null,
    textAlign: TextAlign? = null,
    synthBold: Boolean = false,
    scaleX: Float = 1f,
    scale: Int = 1,
    lineHeight: Dp = Dp.Unspecified,
    firstLineTopPadding: Dp = 0.dp,
    uppercase: Boolean = false,
) {
    val family = font ?: pixelFontFamily()
    val base = gbaTextStyle(family, metrics, scaleX)
    val style = base.copy(
        fontSize = base.fontSize * scale,
        lineHeight = if (lineHeight.isSpecified) with(LocalDensity.current) { lineHeight.toSp() } else base.lineHeight * scale,
        color = color,
        fontWeight = if (bold || synthBold) FontWeight.Bold else null,
        textAlign = textAlign ?: TextAlign.Unspecified,
    )
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val fp = metrics.fontPixel
    val fpDp = with(LocalDensity.current) { fp.toDp() }
    // The modern look softens all-caps text, except inside KeepCaps.
    val shown = if (AppViews.modern && !LocalKeepCaps.current && !uppercase) ModernCase.of(text) else text
    BasicText(
        text = shown,
        modifier = modifier
            // Compose keeps a line as tall as the font's ascent and descent; a face taller than its
            // line (the stand-in pixel face) is cut back to its lines' height, its glyphs centred.
            .layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(maxHeight = Constraints.Infinity))
                // Set by that measure; read unobserved, or a window measuring at two widths (a dialog) lays out again for good.
                val l = Snapshot.withoutReadObservation { layout }
                val lines = (style.lineHeight.toPx() * (l?.lineCount ?: 0)).roundToInt()
                val extra = if (l == null) 0 else (l.multiParagraph.height.roundToInt() - lines).coerceAtLeast(0)
                layout(p.width, constraints.constrainHeight(p.height - extra)) { p.place(0, -extra / 2) }
            }
            .drawBehind {
                val l = layout ?: return@drawBehind
                if (shadow.alpha == 0f) return@drawBehind
                for ((dx, dy) in SHADOW_STEPS) translate(dx * fp, dy * fp) { drawText(l, color = shadow) }
            }
            .padding(end = fpDp, top = firstLineTopPadding),
        style = style,
        onTextLayout = { layout = it },
        overflow = if (truncate) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = !singleLine && maxLines > 1,
        maxLines = if (singleLine) 1 else maxLines.coerceAtLeast(1),
    )
}

/** Where the shadow falls, in font pixels: right, below, and diagonally below-right. */
private val SHADOW_STEPS = listOf(1 to 0, 0 to 1, 1 to 1)

/** Whether labels are set bold: under the SMOOTH BOLD font choice. */
fun gameBoldLabels(): Boolean = AppFonts.current == AppFont.SMOOTH_BOLD
