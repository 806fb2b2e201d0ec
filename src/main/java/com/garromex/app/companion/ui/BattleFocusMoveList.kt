/*
 * Bundles eighteen values describing a MonView, its moves, abilities, items, learnset, evolutions
 * and four stat numbers, together with two callbacks, and replays them into battleFocusMoveList
 * when called with a Composer and an Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

/**
 * onClick and onSelect are stored, not called here; they run only if battleFocusMoveList invokes
 * them.
 */
internal class BattleFocusMoveList(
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
     * hp, attack, defense and speed are the last four fields and must keep that order, because
     * they are all Ints forwarded by position and a swap would still compile.
     */
    override fun invoke(`$composer`: Composer, `$force`: Int) = battleFocusMoveList(this.mon, this.moves, this.abilities, this.items, this.showDetails, this.onClick, this.learnset, this.flags, this.level, this.nickname, this.onSelect, this.tables, this.isWild, this.evolutions, this.hp, this.attack, this.defense, this.speed, `$composer`, `$force`)
}
