/*
 * Binds the twelve values battleFocusFooter needs into an object called with only a Composer and
 * an Int, so the footer can be passed around as a two-argument function.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

/**
 * The three MonView fields and index are nullable, and selected and visibleState are shared
 * MutableState holders; nothing is checked here, so null handling and state updates are left to
 * battleFocusFooter.
 */
internal class BattleFocusFooter(
    private val active: MonView?,
    private val target: MonView?,
    private final val lead: MonView?,
    private val titleMetrics: GbaTextMetrics,
    private val selected: MutableState<BattleTextCard?>,
    private val caption: String,
    private val index: Int?,
    private val history: List<String>,
    private val animated: Boolean,
    private final val tables: PokedexTables,
    private val footerMetrics: GbaTextMetrics,
    private val visibleState: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    /**
     * Each field is passed in declaration order, followed by the Composer and Int unchanged;
     * adding or reordering a constructor parameter means matching the battleFocusFooter signature.
     */
    override fun invoke(`$composer`: Composer, `$force`: Int) = battleFocusFooter(
        this.active,
        this.target,
        this.lead,
        this.titleMetrics,
        this.selected,
        this.caption,
        this.index,
        this.history,
        this.animated,
        this.tables,
        this.footerMetrics,
        this.visibleState,
        `$composer`,
        `$force`
    )
}
