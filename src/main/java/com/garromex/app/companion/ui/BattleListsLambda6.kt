/*
 * Wraps fifteen values so drawPartySlot can be used as a function of a DrawScope alone, the shape
 * drawing callbacks take; each call passes the stored values and the scope on.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garromex.app.companion.data.MonView

/**
 * Unlike the BoxWithConstraintsScope variant, $flash is a nullable State here, so drawPartySlot
 * may be handed null.
 */
internal class BattleListsLambda6(
    private val `$colors`: PartySlotColors,
    private val `$startX`: Float,
    private val `$startY`: Float,
    private val `$palette`: PartyPalette,
    private val `$endX`: Float,
    private val `$endY`: Float,
    private val `$selected`: Boolean,
    private val `$mon`: MonView?,
    private val `$radius`: Float,
    private val `$icon`: ImageBitmap?,
    private val `$enabled`: Boolean,
    private val `$slot`: Int,
    private val `$dimmed`: Boolean,
    private val `$inset`: Float,
    private val `$flash`: State<Boolean>?,
    ) : Function1<DrawScope, Unit> {
    override fun invoke(
        p1: DrawScope,
    ) = drawPartySlot(`$colors`, `$startX`, `$startY`, `$palette`, `$endX`, `$endY`, `$selected`, `$mon`, `$radius`, `$icon`, `$enabled`, `$slot`, `$dimmed`, `$inset`, `$flash`, p1)

}
