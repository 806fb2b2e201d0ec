/*
 * Stores seven values for moveRowContent, including two separate GbaTextMetrics for label and
 * value, and forwards them with the Composer and Int when invoked.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.DamageRange
import com.garromex.app.companion.data.MoveView

/**
 * $damage may be null and is passed on as is.
 */
internal class BattleListsLambda4(
    private val `$move`: MoveView?,
    private val `$labelMetrics`: GbaTextMetrics,
    private val `$width`: Float,
    private val `$selected`: Boolean,
    private val `$valueMetrics`: GbaTextMetrics,
    private val `$damage`: DamageRange?,
    private val `$enabled`: Boolean,
    ) : Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = moveRowContent(`$move`, `$labelMetrics`, `$width`, `$selected`, `$valueMetrics`, `$damage`, `$enabled`, p1, p2)

}
