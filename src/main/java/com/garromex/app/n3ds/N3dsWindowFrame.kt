/*
 * Paints a rounded bezel entirely in code. First, a stack of low-alpha rounded rectangles forms a
 * drop shadow that falls downward. Then nested rounded rectangles are filled from the outside in.
 * Each fill shrinks the shared rect and corner radius, so the next fill leaves only a ring of the
 * previous one showing. One Paint and one RectF are reused for every fill, so shader and color are
 * reset before each use.
 */
package com.garromex.app.n3ds

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * A bezel frame: a soft drop shadow, a thin dark edge, a two-tone silver margin, a second thin
 * edge, then a dark gray gradient band. Pure procedural drawing (no asset), so every dimension
 * lives here.
 *
 * Each decoration's thickness is given in **dp** and converted to px with the [density] passed at
 * construction.
 */
class N3dsWindowFrame(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        val density = density
        val bounds = bounds
        val shadow = SHADOW_DP * density
        // A gradient shader left over from the previous draw would override the solid shadow
        // color.
        paint.shader = null
        paint.style = Paint.Style.FILL
        // Overlapping translucent fills add up their alpha, so the shadow darkens toward the
        // middle. With density 2, step 3 has progress 0.5, an inset of 6 px, a drop of 2 px and a
        // corner radius of 30 px.
        repeat(SHADOW_STEPS) { index ->
            val progress = index.toFloat() / SHADOW_STEPS
            val inset = shadow * progress
            rect.set(
                bounds.left + inset,
                bounds.top + inset + SHADOW_DROP_DP * density * (1 - progress),
                bounds.right - inset,
                bounds.bottom - inset + SHADOW_DROP_DP * density * (1 - progress),
            )
            paint.color = 0x0e000000
            canvas.drawRoundRect(rect, shadow + RADIUS_DP * density - inset, shadow + RADIUS_DP * density - inset, paint)
        }

        var radius = RADIUS_DP * density
        rect.set(bounds.left + shadow, bounds.top + shadow, bounds.right - shadow, bounds.bottom - shadow)
        fun drawLayer(thickness: Float, topColor: Int, bottomColor: Int) {
            // Equal colors skip allocating a gradient; when a shader is set, it decides the fill
            // instead of the color below.
            paint.shader = if (topColor == bottomColor) null else
                LinearGradient(
                    0f,
                    rect.top,
                    0f,
                    rect.bottom,
                    topColor,
                    bottomColor,
                    Shader.TileMode.CLAMP,
                )
            paint.color = topColor
            canvas.drawRoundRect(rect, radius, radius, paint)
            rect.inset(thickness, thickness)
            // At density 2, the radius goes 24, 22, 14, 12 and then 6 across the four layers; the
            // 4 px floor keeps small radii from going negative.
            radius = (radius - thickness).coerceAtLeast(INNER_RADIUS_DP * density)
        }

        drawLayer(LINE_DP * density, EDGE, EDGE)
        drawLayer(SILVER_DP * density, SILVER_TOP, SILVER_BOTTOM)
        drawLayer(LINE_DP * density, EDGE, EDGE)
        // This last fill covers the whole remaining interior, not just a ring.
        drawLayer(BAND_DP * density, BAND_TOP, BAND_BOTTOM)
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    companion object {
        /** Total bezel thickness in dp (shadow + edge + silver + edge + band). */
        const val FRAME_DP = 6f + 1f + 4f + 3f + 1f   // == 15
        private const val SHADOW_DP = 6f
        private const val EDGE_DP = 1f
        private const val LINE_DP = 1f
        private const val RADIUS_DP = 12f
        private const val INNER_RADIUS_DP = 2f
        private const val SHADOW_DROP_DP = 2f
        private const val SILVER_DP = 4f
        private const val BAND_DP = 3f
        private const val SHADOW_STEPS = 6
        private const val EDGE = -12961222      // 0xff3a3a3a
        private const val SILVER_TOP = -131587  // 0xfffdfdfd
        private const val SILVER_BOTTOM = -4934476 // 0xffb4b4b4
        private const val BAND_TOP = -11908534     // 0xff4a4a4a
        private const val BAND_BOTTOM = -14540254  // 0xff222222
    }
}
