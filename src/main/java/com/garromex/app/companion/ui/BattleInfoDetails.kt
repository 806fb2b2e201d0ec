/*
 * Stores fourteen values, among them a Modifier, three Ints and several Booleans, and passes them
 * with the composer and Int to battleInfoDetails. Because the modifier is fixed when the object is
 * built, changing it needs a new instance.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.MoveView
import com.garromex.app.companion.data.PokedexTables

class BattleInfoDetails(
    private val items: List<MoveView>,
    private val index: Int,
    private val flag: Boolean,
    private val enabled: Boolean,
    private val tables: PokedexTables,
    private val metrics: GbaTextMetrics,
    private val subMetrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val compact: Boolean,
    private val spacing: Float,
    private val open: Boolean,
    private val first: Int,
    private val second: Int,
    private val third: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // index, first, second and third are all Int, metrics and subMetrics share a type, and
        // flag, enabled, compact and open are Booleans. This call is correct only while its order
        // matches battleInfoDetails.
        battleInfoDetails(
            items,
            index,
            flag,
            enabled,
            tables,
            metrics,
            subMetrics,
            modifier,
            compact,
            spacing,
            open,
            first,
            second,
            third,
            composer,
            changed,
        )
    }
}
