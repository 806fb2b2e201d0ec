/*
 * Fixes the geometry, style and layout inputs of a HUD toggle at construction and, each time it is
 * invoked with a Boolean, a Composer and an Int, passes them all to fieldHudToggleContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.FieldHudStyle

class FieldHudLambda49(
    val density: Density,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val spacing: Float,
    val gap: Float,
    val compact: Boolean,
    val style: FieldHudStyle,
    val inset: Float,
    val lines: Int,
    val step: Float,
    val width: Float,
    val parts: HudParts,
    val onMeasured: (Float) -> Unit,
    val items: List<HudButton>,
    val expanded: Boolean,
    val radius: Float,
) : Function3<Boolean, Composer?, Int, Unit> {
    override fun invoke(
        selectedArg: Boolean,
        composerArg: Composer?,
        changedArg: Int,
    ) {
        // selectedArg, taken from the call, lands right after the captured expanded, and both are
        // Boolean, as is compact; the many Float fields (left, top, right, bottom, spacing, gap,
        // inset, step, width, radius) also depend on position.
        fieldHudToggleContent(
            density,
            left,
            top,
            right,
            bottom,
            spacing,
            gap,
            compact,
            style,
            inset,
            lines,
            step,
            width,
            parts,
            onMeasured,
            items,
            expanded,
            radius,
            selectedArg,
            composerArg,
            changedArg,
        )
    }
}
