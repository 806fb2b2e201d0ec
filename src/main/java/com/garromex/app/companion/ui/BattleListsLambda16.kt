/*
 * Keeps twenty-one values for monListContent and calls it with them, followed by the Composer and
 * Int it is invoked with, returning that call's result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

/**
 * The argument order in invoke must match monListContent's parameter list exactly; several
 * neighbours share a type (the four Floats $left to $bottom, the three trailing Ints, the
 * Booleans), so a swap would still compile but pass the wrong values.
 */
internal class BattleListsLambda16(
    private val `$entries`: List<BattleEntry>?,
    private val `$mon`: MonView?,
    private val `$others`: List<MonView>?,
    private val `$input`: BattleInput?,
    private val `$selectable`: Boolean,
    private val `$cursor`: Boolean,
    private val `$left`: Float,
    private val `$top`: Float,
    private val `$right`: Float,
    private val `$bottom`: Float,
    private val `$radius`: Float,
    private val `$onCancel`: Function0<Unit>?,
    private val `$onSelect`: Function1<Int, Unit>?,
    private val `$slot`: Int,
    private val `$onHover`: Function1<Int?, Unit>?,
    private val `$dimmed`: Boolean,
    private val `$count`: Int?,
    private val `$highlighted`: Boolean,
    private val `$first`: Int,
    private val `$second`: Int,
    private val `$third`: Int,
    ) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = monListContent(`$entries`, `$mon`, `$others`, `$input`, `$selectable`, `$cursor`, `$left`, `$top`, `$right`, `$bottom`, `$radius`, `$onCancel`, `$onSelect`, `$slot`, `$onHover`, `$dimmed`, `$count`, `$highlighted`, `$first`, `$second`, `$third`, p1, p2)

}
