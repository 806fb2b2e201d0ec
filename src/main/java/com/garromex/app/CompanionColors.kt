package com.garromex.app

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Build
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import java.util.Collections
import java.util.WeakHashMap

/**
 * The colours of the game screen's views, kept apart for the companion and for the game. The
 * companion's views ([track]) draw in their own theme colours; the game's picture ([trackGame],
 * and the composed game layers through [composeEffect]) is shaded by the cell value given to
 * [setCell]: 0 leaves the game's colours as they are, 1 takes the picture to black. A cell shades
 * only the game, so a companion over it stays readable. Views are held weakly; a view that leaves
 * is dropped with its window.
 */
object CompanionColors {
    private val companions: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())
    private val games: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    /** The game's shade, 0..1; Compose state, so the composed layers follow it. */
    private var level by mutableFloatStateOf(0f)

    /** Registers a companion view, which keeps its own colours; returns it for chaining. */
    fun <T : View> track(view: T): T {
        companions += view
        return view
    }

    /** Registers a view that shows the game's picture; it takes the current cell at once. */
    fun trackGame(view: View) {
        games += view
        shade(view)
    }

    /** Sets the game's shade ([cell] is clamped to 0..1) on every game view, and redraws the companions. */
    fun setCell(cell: Float) {
        val c = cell.coerceIn(0f, 1f)
        if (c == level) return
        level = c
        games.toList().forEach(::shade)
        companions.toList().forEach(View::invalidate)
    }

    /**
     * The effect for the game layers that [view] composes: the cell's shade, or null while there
     * is none (or before Android 12, where views have no render effects).
     */
    @Composable
    fun composeEffect(view: View): RenderEffect? {
        val c = level
        if (c <= 0f || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return android.graphics.RenderEffect.createColorFilterEffect(filter(c)).asComposeRenderEffect()
    }

    private fun shade(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        view.setRenderEffect(if (level > 0f) android.graphics.RenderEffect.createColorFilterEffect(filter(level)) else null)
    }

    private fun filter(c: Float): ColorMatrixColorFilter {
        val k = 1f - c
        return ColorMatrixColorFilter(ColorMatrix().apply { setScale(k, k, k, 1f) })
    }
}
