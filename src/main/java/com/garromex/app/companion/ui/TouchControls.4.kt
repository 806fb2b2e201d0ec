package com.garromex.app.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import com.garromex.app.companion.InstalledSkin
import com.garromex.app.companion.TouchControlsStyle
import com.garromex.app.companion.TouchStage
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.theme.pixelFontFamily
import kotlin.math.roundToInt

/** Modern label style: bold and centered. Color, size and line height are added via copy(). */
 private val MODERN_TEXT = TextStyle(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

private fun DrawScope.drawLabel(
    item: TouchGeometry.Item,
    measurer: TextMeasurer,
    font: FontFamily,
    ink: Color,
    shadow: Color,
    step: Float,
    modern: Boolean,
    /** Label size in px; when null it is computed with labelSize. */
    sizePx: Int? = null,
) {
    val text = item.button.face.tr()
    // Buttons with an empty translated face get no label.
    if (text.isEmpty()) return
    val fontPx = sizePx ?: labelSize(item, measurer, font, modern)
    // Modern: font text drawn at its final size, centered on item.cx/cy.
    if (modern) {
        val size = fontPx.toSp()
        val spacing = (fontPx * 1.05f).toSp()
        val laid = measurer.measure(
            text, MODERN_TEXT.copy(color = ink, fontSize = size, lineHeight = spacing))
        val tl = Offset(item.cx - laid.size.width / 2f,
            item.cy - laid.size.height / 2f)
        // Drop shadow: a half-transparent copy offset downward.
        drawText(laid, color = shadow.copy(alpha = 0.5f),
            topLeft = tl + Offset(0f, maxOf(1f, fontPx / 14f)))
        drawText(laid, color = ink, topLeft = tl)
        return
    }
    val fg = ink
    val outline = shadow
    val laid = measurer.measure(
        text,
        style =
            TextStyle(
                color = fg,
                fontSize = (fontPx * 16f).toSp(),
                fontFamily = font,
                textAlign = TextAlign.Center,
                lineHeight = (fontPx * 11f).toSp(),
            ),
    )
    // Round onto whole pixels so the glyph bitmaps stay crisp.
    val x = (item.cx - laid.size.width / 2f).roundToInt().toFloat()
    val y = (item.cy - laid.size.height / 2f).roundToInt().toFloat()
    // Shadow copies offset right, down and diagonally by the label size.
    val o = fontPx.toFloat()
    // In the pixel-font path, fontPx is a scale step: fontPx 2 gives 32 px text with 22 px line
    // height, and shadows at (2,0), (0,2) and (2,2).
    for ((dx, dy) in listOf(o to 0f, 0f to o, o to o)) {
        drawText(laid, color = outline, topLeft = Offset(x + dx, y + dy))
    }
    drawText(laid, color = fg, topLeft = Offset(x, y))
}


/**
 * Draws a framed preview of the stage with the touch controls, or with the
 * chosen skin when there is one.
 */
@Composable
fun TouchControlsPreview(
    stage: TouchStage,
    style: TouchControlsStyle,
    bitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
    skin: InstalledSkin? = null,
) {
    // Keeps up to 24 measured layouts cached across redraws.
    val measurer = rememberTextMeasurer(24)
    val font = pixelFontFamily()
    // Skin fitted to the stage area.
    val fit = remember(stage, skin) { skinFit(skin, stage.area.width, stage.area.height, stage.portrait) }
    val skinImage = rememberSkinImage(skin, fit)
    // Buttons placed by TouchGeometry for the stage area.
    val items =
        remember(stage, style) {
            TouchGeometry.place(
                style,
                stage.area.width,
                stage.area.height,
                stage.dp,
                stage.portrait,
                stage.gameAspect,
                stage.gameBoy,
                ds = stage.ds,
            )
        }
    Canvas(modifier = modifier) {
        val px = gbaPixelPx()
        // Portrait shows a band of the stage around the game area, grown to fill
        // the canvas height; landscape shows the whole stage.
        val os = px * 3f
        // The portrait band reaches 12% of the stage width above and below the area, clamped to
        // the stage.
        val surfTop = if (stage.portrait) (stage.area.top - stage.w * 0.12f).coerceAtLeast(0f) else 0f
        val surfBottom =
            if (stage.portrait) (stage.area.bottom + stage.w * 0.12f).coerceAtMost(stage.h) else stage.h
        // The scale fits both the stage width and the band height inside the canvas, leaving room
        // for the outline on every side.
        val z0 = minOf((size.width - os * 2) / stage.w, (size.height - os * 2) / (surfBottom - surfTop))
        var yTop = surfTop
        var yBottom = surfBottom
        if (stage.portrait) {
            // Extra stage rows, beyond the band, needed to fill the canvas height at scale z0. It
            // is positive when width limits z0. For example, a 300-unit band scaled to 500 px of a
            // 600 px inner height gives 360 rows, so crop = 60 and the band grows 30 rows each
            // way.
            val crop = (size.height - os * 2) / z0 - (yBottom - yTop)
            if (crop > 0f) {
                yTop -= crop / 2f
                yBottom += crop / 2f
                // Growth past an edge is moved to the other side so the band stays inside the
                // stage. When the band is taller than the stage, yTop ends clamped at 0.
                if (yTop < 0f) {
                    yBottom -= yTop
                    yTop = 0f
                }
                if (yBottom > stage.h) {
                    yTop -= yBottom - stage.h
                    yBottom = stage.h
                }
                yTop = yTop.coerceAtLeast(0f)
            }
        }
        val surfH = (yBottom - yTop) * z0
        // The framed surface is centered on the canvas.
        val ox = (size.width - stage.w * z0) / 2f
        val oy = (size.height - surfH) / 2f
        // Cropped edges get no outline; the corners are only rounded when nothing is cropped.
        val cropTop = yTop > 0f
        val cropBottom = yBottom < stage.h
        drawPixelRoundRect(
            androidx.compose.ui.graphics.Color(0xFF1C1C22),
            Offset(ox - os, oy - (if (cropTop) 0f else os)),
            Size(stage.w * z0 + 2f * os,
                (if (cropTop) 0f else os) + surfH + (if (cropBottom) 0f else os)),
            radius = if (!cropTop && !cropBottom) 5 * px else px,
            stroke = px,
        )
        clipRect(ox, oy, ox + stage.w * z0, oy + surfH) {
            drawRect(Color.Black, Offset(ox, oy),
                Size(stage.w * z0, surfH))
            // Stage coordinates: the visible band moved to the frame's top and scaled to fit.
            withTransform({
                // Stage row yTop lands at the frame's top edge oy.
                translate(ox, oy - yTop * z0)
                scale(z0, z0, Offset.Zero)
            }) {
                if (fit != null) {
                    // fit.game is relative to the stage area, so it is shifted into stage
                    // coordinates.
                    val game = fit.game?.translate(stage.area.topLeft)
                    drawStage(if (game != null) stage.copy(game = game) else stage, bitmap)
                    translate(stage.area.left, stage.area.top) {
                        // Translucent skins are drawn through a layer at the style's opacity.
                        if (fit.rep.translucent) {
                            // The opacity is applied once to the whole skin through the layer.
                            // saveLayer must always be paired with the restore below.
                            val group = Paint()
                            group.alpha = style.opacity / 100f
                            drawContext.canvas.saveLayer(
                                androidx.compose.ui.geometry.Rect(Offset.Zero, Size(fit.w, fit.h)), group,
                            )
                            drawSkin(fit, skinImage.value)
                            drawContext.canvas.restore()
                        } else {
                            drawSkin(fit, skinImage.value)
                        }
                    }
                } else {
                    drawStage(stage, bitmap)
                    translate(stage.area.left, stage.area.top) {
                        drawTouchControls(items, PadPaint(style), null, false, measurer, font,
                            opacity = style.opacity / 100f)
                    }
                }
            }
        }
    }
}
