/*
 * Holds fourteen captured values for a composable body. When the runtime invokes it with a
 * Composer and the change flags, it passes those values unchanged, in constructor order, to
 * teamListContent, with the composer and flags added at the end.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.PokedexTables

internal class BattleInfoScreenLambda16(
    private val pokemonList: List<*>,
    private val moveList: List<*>,
    private val itemList: List<*>,
    private val title: String,
    private val isPlayer: Boolean,
    private val isActive: Boolean,
    private val onSelect: Function1<*, *>,
    private val tables: PokedexTables?,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val spacing: Dp,
    private val entries: List<*>,
    private val selectedIndex: Int,
    private val pageIndex: Int
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Every call reads the same captured values, because all fields are read-only, so a
        // different team list or selection needs a new instance.
        teamListContent(pokemonList, moveList, itemList, title, isPlayer, isActive, onSelect, tables, leftMetrics, rightMetrics, spacing, entries, selectedIndex, pageIndex, composer, changed)
    }
}
