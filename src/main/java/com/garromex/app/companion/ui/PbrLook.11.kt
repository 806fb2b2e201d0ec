package com.garromex.app.companion.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Draws an HP bar filled to [hp]/[maxHp], tinted green, yellow or red by how full it is. */
fun DrawScope.drawPbrHpBar(hp: Int, maxHp: Int, unit: Float) {
    val bar = CornerRadius(2f * unit)
    drawRoundRect(Color(0xFF3C3326), topLeft = Offset.Zero, size = size, cornerRadius = bar)
    drawRoundRect(Color(0xFF6E6E6E), topLeft = Offset.Zero, size = size, cornerRadius = bar, style = Stroke(unit * 1.2f))

    // A maxHp of zero or less counts as empty rather than dividing by it; 120/100 clamps to full.
    val pct = if (maxHp <= 0) 0f else (hp.toFloat() / maxHp).coerceIn(0f, 1f)
    // Without this return, the minimum width below would still draw a small block at 0 HP.
    if (pct <= 0f) return

    // Inset so the fill clears the border stroke.
    val inner = Rect(Offset.Zero, size).deflate(1.8f * unit)
    // Exactly half is already yellow, and exactly 20% is red.
    val base = when {
        pct > 0.5f -> PbrColors.hpGreen
        pct > 0.2f -> PbrColors.hpYellow
        else -> PbrColors.hpRed
    }
    val grad = Brush.verticalGradient(
        listOf(lerp(base, Color.White, 0.35f), base, lerp(base, Color.Black, 0.15f)),
        startY = inner.top,
        endY = inner.bottom,
    )
    // The fill never gets narrower than its height, so a low bar keeps its rounded shape.
    drawRoundRect(
        grad,
        topLeft = inner.topLeft,
        size = Size(maxOf(inner.height, inner.width * pct), inner.height),
        cornerRadius = CornerRadius(1f * unit),
    )
}
