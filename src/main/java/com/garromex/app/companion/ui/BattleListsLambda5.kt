/*
 * Holds fourteen values for moveButtonContent and calls it with them plus the Composer and Int it
 * receives.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView

/**
 * $modifier and the nullable $onClick, which takes a BattleInput, are forwarded as given; the
 * stored $input is a separate value, and this class never calls $onClick itself.
 */
internal class BattleListsLambda5(
    private val `$move`: MoveView?,
    private val `$slot`: Int,
    private val `$input`: BattleInput?,
    private val `$selectable`: Boolean,
    private val `$cursor`: Boolean,
    private val `$width`: Float,
    private val `$modifier`: Modifier,
    private val `$onClick`: Function1<BattleInput, Unit>?,
    private val `$dimmed`: Boolean,
    private val `$damage`: DamageRange?,
    private val `$highlighted`: Boolean,
    private val `$first`: Int,
    private val `$second`: Int,
    private val `$third`: Int,
    ) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = moveButtonContent(`$move`, `$slot`, `$input`, `$selectable`, `$cursor`, `$width`, `$modifier`, `$onClick`, `$dimmed`, `$damage`, `$highlighted`, `$first`, `$second`, `$third`, p1, p2)

}
