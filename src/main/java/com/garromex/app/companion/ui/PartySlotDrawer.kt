package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

import com.garromex.app.companion.data.MonView

/** Draws one party slot with the given palette, geometry and slot colours. */
internal class PartySlotDrawer(
    private val view: MonView,
    private val palette: PartyPalette,
    private val geometry: SlotGeometry,
    private val colors: PartySlotColors,
    private val active: Boolean,
) : (DrawScope) -> Unit {
    /**
     * Lets an instance serve as a draw lambda; every call draws with the values fixed at
     * construction.
     */
    override fun invoke(scope: DrawScope) =
        drawSlot(view, palette, geometry, colors, active, scope)
}
