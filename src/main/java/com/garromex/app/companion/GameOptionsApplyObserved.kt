/*
 * Publishes a cap poll result unless the ticket is stale or the options are closed or disallowed,
 * and recomputes the desired cap level from it.
 */
package com.garromex.app.companion

import com.garromex.app.companion.data.LevelCap

private fun applyObserved(
    options: GameOptions,
    ticket: Int,
    bosses: Boolean?,
    cap: LevelCap.Cap?,
    source: LevelCap.Found,
) {
    if (options.closed.value || ticket != options.generation.value || !options.allowed()) return
    options.capBosses.value = bosses
    options.capNow.value = cap
    options.setLevelCap(source, if (options.capEnabled.value && bosses != false) cap?.level ?: 0 else 0)
    options.revision++
}
