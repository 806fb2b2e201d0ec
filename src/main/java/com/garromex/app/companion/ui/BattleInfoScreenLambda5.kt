/*
 * Forwards a possibly null mon with its title and subtitle, the metrics, a move list, flags,
 * optional colors and an optional turn order. These go to monPanelContent when the runtime invokes
 * it with a Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.TurnOrder

internal class BattleInfoScreenLambda5(
    private val mon: MonView?,
    private val isPlayer: Boolean,
    private val title: String,
    private val subtitle: String,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val moveList: List<*>,
    private val isActive: Boolean,
    private val primaryColor: Color?,
    private val secondaryColor: Color?,
    private val turnOrder: TurnOrder?,
    private val pageIndex: Int,
    private val selectedIndex: Int,
    private val slotCount: Int
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        monPanelContent(mon, isPlayer, title, subtitle, leftMetrics, rightMetrics, moveList, isActive, primaryColor, secondaryColor, turnOrder, pageIndex, selectedIndex, slotCount, composer, changed)
    }
}
