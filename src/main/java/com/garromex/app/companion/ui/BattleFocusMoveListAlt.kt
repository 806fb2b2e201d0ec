/*
 * Holds the same eighteen fields, with the same types and order, as BattleFocusMoveList, but
 * forwards them to battleFocusMoveListAlt, so choosing which of the two objects to build selects
 * which function renders the list.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

/**
 * abilities and items are lists of nullable strings; entries are forwarded without filtering, so
 * nulls reach battleFocusMoveListAlt.
 */
internal class BattleFocusMoveListAlt(
    private val mon: MonView,
    private val moves: List<BattleMoveInfo>,
    private val abilities: List<String?>,
    private val items: List<String?>,
    private val showDetails: Boolean,
    private val onClick: () -> Unit,
    private val learnset: List<LearnsetMove>,
    private val flags: Set<String>,
    private val level: Int,
    private val nickname: String,
    private val onSelect: (MonView) -> Unit,
    private val tables: PokedexTables,
    private val isWild: Boolean,
    private val evolutions: List<MonView>,
    private val hp: Int,
    private val attack: Int,
    private val defense: Int,
    private val speed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Positional forwarding means the parameters of battleFocusMoveListAlt must keep matching this
     * order; several share a type, so a mismatch would not be caught at compile time.
     */
    override fun invoke(`$composer`: Composer, `$force`: Int) = battleFocusMoveListAlt(this.mon, this.moves, this.abilities, this.items, this.showDetails, this.onClick, this.learnset, this.flags, this.level, this.nickname, this.onSelect, this.tables, this.isWild, this.evolutions, this.hp, this.attack, this.defense, this.speed, `$composer`, `$force`)
}
