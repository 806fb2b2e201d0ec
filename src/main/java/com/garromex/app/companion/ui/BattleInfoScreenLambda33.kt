/*
 * Captures a team list with a slot index, flags, nullable tables, text metrics, a modifier,
 * spacing and three paging values. It forwards all fifteen, in declaration order, to teamSlotRow
 * when invoked with a Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.PokedexTables

internal class BattleInfoScreenLambda33(
    private val pokemonList: List<*>,
    private val index: Int,
    private val isPlayer: Boolean,
    private val isActive: Boolean,
    private val tables: PokedexTables?,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val isEnabled: Boolean,
    private val spacing: Dp,
    private val isSelected: Boolean,
    private val entries: List<*>,
    private val pageIndex: Int,
    private val selectedIndex: Int,
    private val slotCount: Int
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        teamSlotRow(pokemonList, index, isPlayer, isActive, tables, leftMetrics, rightMetrics, modifier, isEnabled, spacing, isSelected, entries, pageIndex, selectedIndex, slotCount, composer, changed)
    }
}
