package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.garromex.app.companion.i18n.tk

private val WILD_BUTTON = XyAction(tk("WILD"), Color(0xFF8ED870), Color(0xFF3C9A30), Color(0xFF3FA034), Color(0xFF1C3814), null)

private val TOUCH_BUTTON = XyAction(tk("TOUCH"), Color(0xFFF6BE62), Color(0xFFE08A24), Color(0xFFE0922C), Color(0xFF4A2A0E), null)

// Mini HP bar: green/yellow/red fill by the remaining fraction.
private fun DrawScope.drawXyMiniHp(r: Rect, hp: Int, max: Int) {
    drawRoundRect(XyColors.hpFrame, r.topLeft, r.size, CornerRadius(r.height / 2f))
    // A non-positive max counts as empty, and the ratio is clamped, so overheal or negative HP
    // stays inside the bar. For example, 30 of 120 gives 0.25, which takes the mid colours.
    val frac = if (max > 0) (hp.toFloat() / max).coerceIn(0f, 1f) else 0f
    // The frame is always drawn; an empty bar stops here, so no zero-width fill is drawn.
    if (frac <= 0f) return
    val (top, bottom) = when {
        frac > 0.5f -> XyColors.hpHigh to XyColors.hpHighDark
        frac > 0.2f -> XyColors.hpMid to XyColors.hpMidDark
        else -> XyColors.hpLow to XyColors.hpLowDark
    }
    // The fill is inset by 22% of the bar height on every side. A 10-high bar gives a 5.6-high
    // fill.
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
    val c = face.center
    val s = face.width
    // Only these two constants get their own glyph. Every other action falls through to the
    // chevron.
    if (action == TOUCH_BUTTON) {
        val g = Path().apply {
            addRoundRect(
                RoundRect(
                    Rect(c.x - s * 0.28f, c.y - s * 0.2f, c.x + s * 0.2f, c.y + s * 0.2f),
                    CornerRadius(2f * p),
                )
            )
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
        strokeXyGlyph(action, p, g, 2.2f * p)
    } else {
        val g = Path().apply {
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
    // The outline is drawn first and is 1.4·p wider, so 0.7·p of ink shows on each side of the
    // white stroke.
    drawPath(path, action.ink.copy(alpha = 0.55f), style = Stroke(width + 1.4f * p, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path, Color.White, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun DrawScope.drawXyRowPill(
    p: Float,
    tint: XyTint,
) {
    val corner = CornerRadius(size.height / 2f)
    // A corner of half the height gives fully round ends. The rim recomputes its own half height
    // so both curves stay concentric.
    drawRoundRect(tint.outline, cornerRadius = corner)
    val inset = 0.9f * p
    val rim = Rect(inset, inset, size.width - inset, size.height - inset)
    drawRoundRect(
        Brush.verticalGradient(listOf(XyColors.faceLow, XyColors.faceBottom), rim.top, rim.bottom),
        rim.topLeft, rim.size, CornerRadius(rim.height / 2f)
    )
}

private fun DrawScope.drawXyCell(p: Float, tint: XyTint) {
    val corner = CornerRadius(8f * p)
    // The shadow is drawn first and shifted down 1.2·p, so only its lower edge shows past the
    // outline.
    drawRoundRect(Color.Black.copy(alpha = 0.25f), Offset(0f, 1.2f * p), size, corner)
    drawRoundRect(tint.outline, cornerRadius = corner)
    val inset = 0.7f * p
    val rim = Rect(inset, inset, size.width - inset, size.height - inset)
    // 7.3·p is the 8·p outer corner minus the 0.7·p inset, which keeps the curves concentric.
    drawRoundRect(
        Brush.verticalGradient(listOf(tint.rimTop, tint.rimBottom), rim.top, rim.bottom),
        rim.topLeft, rim.size, CornerRadius(7.3f * p)
    )
    val face = rim.deflate(1.8f * p)
    // 5.5·p is 7.3·p minus the 1.8·p deflate.
    drawRoundRect(
        Brush.verticalGradient(listOf(XyColors.faceTop, XyColors.faceBottom), face.top, face.bottom),
        face.topLeft, face.size, CornerRadius(5.5f * p)
    )
}
