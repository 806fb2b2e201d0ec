/*
 * Bundles fifteen fixed values into an object that can be called as a content function taking a
 * Composer and an Int. Each call forwards those values to battleFocusBody, so one instance passes
 * the same arguments every time it runs.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.MonView
import com.garromex.app.companion.data.PokedexTables

class BattleFocusBody(
    private val mon: MonView,
    private val moves: List<List<String>>,
    private val abilities: List<List<String>>,
    private val items: List<*>,
    private val flag: Boolean,
    private val onClick: () -> Unit,
    private val extras: List<String>,
    private val tags: Set<String>,
    private val index: Int,
    private val label: String,
    private val onSelect: (Nothing) -> Unit,
    private val tables: PokedexTables,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : (Composer, Int) -> Unit {
    /**
     * The composer and changed values are not read or altered here. They are handed on as the last
     * two arguments.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Arguments are positional. first, second, third and index are all Int, so swapping them
        // would still compile but give battleFocusBody the wrong numbers.
        battleFocusBody(
            mon,
            moves,
            abilities,
            items,
            flag,
            onClick,
            extras,
            tags,
            index,
            label,
            onSelect,
            tables,
            first,
            second,
            third,
            composer,
            changed,
        )
    }
}
