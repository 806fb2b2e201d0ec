/*
 * Captures a label, rows, colors, a turn order and three index values. It forwards all fourteen,
 * in the order declared, to sideColumnContent whenever the runtime invokes it with a Composer and
 * change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.TurnOrder

internal class BattleInfoScreenLambda18(
    private val label: String,
    private val entries: List<*>,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val rows: List<*>,
    private val onSelect: Function1<*, *>,
    private val isActive: Boolean,
    private val primaryColor: Color?,
    private val secondaryColor: Color?,
    private val turnOrder: TurnOrder,
    private val firstIndex: Int,
    private val secondIndex: Int,
    private val thirdIndex: Int
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sideColumnContent(label, entries, leftMetrics, rightMetrics, modifier, rows, onSelect, isActive, primaryColor, secondaryColor, turnOrder, firstIndex, secondIndex, thirdIndex, composer, changed)
    }
}
