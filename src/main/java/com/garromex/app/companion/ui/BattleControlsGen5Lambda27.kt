/*
 * Holds the values for one party slot. When it is invoked inside a BoxWithConstraintsScope, it
 * forwards them to gen5MonSlotContent together with the scope, the composer and the changed value.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function3

class BattleControlsGen5Lambda27(
    val density: Density,
    val unitPx: Float,
    val party: List<*>,
    val isSelected: Boolean,
    val mon: MonView,
    val slotHeight: Float,
    val isEnabled: Boolean,
    val slotTop: Float,
    val normalStyle: GbaTextMetrics,
    val state: G5,
    val pair: Pair<*, *>
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Argument order must match the constructor. unitPx, slotHeight and slotTop are all Float, so
     * a swap among them would compile unnoticed.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        gen5MonSlotContent(
            density, unitPx, party, isSelected, mon, slotHeight, isEnabled, slotTop, normalStyle, state, pair,
            scope, composer, changed
        )
    }
}
