/*
 * Binds eighteen values to partySlotContent and exposes them as a function of a
 * BoxWithConstraintsScope, a Composer and an Int, so the values travel with it until it is
 * invoked; each invocation forwards everything and adds no logic of its own.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.data.MonView

/**
 * $flash is stored as the State object rather than its value, so partySlotContent receives the
 * State itself and not a snapshot taken when this object was built.
 */
internal class BattleListsLambda0(
    private val `$width`: Float,
    private val `$colors`: PartySlotColors,
    private val `$palette`: PartyPalette,
    private val `$highlighted`: Boolean,
    private val `$mon`: MonView?,
    private val `$iconSize`: Float,
    private val `$icon`: ImageBitmap?,
    private val `$flash`: State<Boolean>,
    private val `$enabled`: Boolean,
    private val `$slot`: Int,
    private val `$dimmed`: Boolean,
    private val `$density`: Density,
    private val `$leftPad`: Float,
    private val `$rightPad`: Float,
    private val `$background`: Long,
    private val `$border`: Long,
    private val `$metrics`: GbaTextMetrics,
    private val `$labelOffset`: Pair<*, *>,
    ) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer,
        p3: Int,
    ) = partySlotContent(`$width`, `$colors`, `$palette`, `$highlighted`, `$mon`, `$iconSize`, `$icon`, `$flash`, `$enabled`, `$slot`, `$dimmed`, `$density`, `$leftPad`, `$rightPad`, `$background`, `$border`, `$metrics`, `$labelOffset`, p1, p2, p3)

}
