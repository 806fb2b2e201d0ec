/*
 * Binds a MonView, its statuses, a side flag, tables, two text metrics, an optional opponent and
 * an expanded MutableState, so battleFocusHeader can be run later with only a Composer and an Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

internal class BattleFocusHeader(
    private val mon: MonView,
    private val statuses: List<String>,
    private val isPlayer: Boolean,
    private val tables: PokedexTables,
    private val nameMetrics: GbaTextMetrics,
    private val levelMetrics: GbaTextMetrics,
    private val opponent: MonView?,
    private val expanded: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    /**
     * opponent may be null and is forwarded as is; expanded is the caller's own state holder, not
     * a copy.
     */
    override fun invoke(`$composer`: Composer, `$force`: Int) = battleFocusHeader(this.mon, this.statuses, this.isPlayer, this.tables, this.nameMetrics, this.levelMetrics, this.opponent, this.expanded, `$composer`, `$force`)
}
