/*
 * Holds the battle info body as an invokable that takes a Composer and change flags. Its fifteen
 * captured values, including the confirm callback, the height and the turn order, go to
 * battleInfoBody in constructor order, with the composer and flags last.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import com.garromex.app.companion.data.PokedexTables
import com.garromex.app.companion.data.TurnOrder

internal class BattleInfoScreenLambda26(
    private val isPlayer: Boolean,
    private val pokemonList: List<*>,
    private val moveList: List<*>,
    private val title: String,
    private val isActive: Boolean,
    private val onSelect: Function1<*, *>,
    private val tables: PokedexTables?,
    private val leftMetrics: GbaTextMetrics,
    private val rightMetrics: GbaTextMetrics,
    private val spacing: Dp,
    private val itemList: List<*>,
    private val entries: List<*>,
    private val onConfirm: () -> Unit,
    private val height: Dp,
    private val turnOrder: TurnOrder,
) : kotlin.jvm.functions.Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        battleInfoBody(isPlayer, pokemonList, moveList, title, isActive, onSelect, tables, leftMetrics, rightMetrics, spacing, itemList, entries, onConfirm, height, turnOrder, composer, changed)
    }
}
