/*
 * Captures thirteen values for battleInfoSection, including two callbacks and two GbaTextMetrics.
 * It passes them with the composer and Int each time it is invoked.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PokedexTables

class BattleInfoSection(
    private val flag: Boolean,
    private val items: List<MoveView>,
    private val entries: List<*>,
    private val label: String,
    private val enabled: Boolean,
    private val onSelect: (Nothing) -> Unit,
    private val tables: PokedexTables,
    private val metrics: GbaTextMetrics,
    private val subMetrics: GbaTextMetrics,
    private val spacing: Float,
    private val extras: List<String>,
    private val onClick: () -> Unit,
    private val padding: Float,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // spacing and padding are both Float, metrics and subMetrics share a type, and flag and
        // enabled are both Boolean. Argument position alone keeps each pair correct.
        battleInfoSection(
            flag,
            items,
            entries,
            label,
            enabled,
            onSelect,
            tables,
            metrics,
            subMetrics,
            spacing,
            extras,
            onClick,
            padding,
            composer,
            changed,
        )
    }
}
