/*
 * Holds fourteen values set at construction and, each time it is called, sends them with the
 * received Composer and changed value to restartMonBox.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView

class BattleControlsLambda9(
    @JvmField val view: MonView,
    @JvmField val input: BattleInput,
    @JvmField val isEnabled: Boolean,
    @JvmField val isSelected: Boolean,
    @JvmField val isActive: Boolean,
    @JvmField val onTap: () -> Unit,
    @JvmField val onLongPress: () -> Unit,
    @JvmField val modifier: Modifier,
    @JvmField val weight: Float,
    @JvmField val target: MonView,
    @JvmField val numbers: OneTapNumbers,
    @JvmField val index: Int,
    @JvmField val columns: Int,
    @JvmField val rows: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * The order is positional and must match restartMonBox's parameters. view and target are both
     * MonView, isEnabled, isSelected and isActive share Boolean, and index, columns and rows share
     * Int. Any swap within these groups compiles and passes the wrong value.
     */
    override operator fun invoke(composer: Composer?, changed: Int?): Unit =
        restartMonBox(
            view, input, isEnabled, isSelected, isActive, onTap, onLongPress, modifier, weight,
            target, numbers, index, columns, rows, composer, changed
        )
}
