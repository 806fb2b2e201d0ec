/*
 * Stores fifteen values when built and, on each call with a lazy item scope, two ints and a
 * composer, passes all of them to settingRowsItem0, so one object can serve as a (LazyItemScope,
 * Int, Composer?, Int) -> Unit lambda.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by a lazy item lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda0(
    val rows: List<Pair<SettingsRow, Int>>,
    val valueMap: Map<String, String>,
    val metrics: GbaTextMetrics,
    val firstIndex: Int,
    val lastIndex: Int,
    val onSelect: () -> Unit,
    val count: Int,
    val focusRequester: FocusRequester,
    val jump: RowJump,
    val spacing: Dp,
    val onIncrement: (SettingsRow) -> Unit,
    val onDecrement: (SettingsRow) -> Unit,
    val startPadding: Dp,
    val endPadding: Dp,
    val enabled: Boolean
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    /**
     * Every property is a val, so each call sees the values captured at construction; only the
     * four parameters change from call to call.
     */
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer?, p4: Int) {
        // Arguments go in property order, then the four parameters. Several properties share a
        // type (firstIndex, lastIndex and count; onIncrement and onDecrement; startPadding and
        // endPadding), so a swapped pair would still compile.
        com.garromex.app.companion.ui.settingRowsItem0(
            rows,
            valueMap,
            metrics,
            firstIndex,
            lastIndex,
            onSelect,
            count,
            focusRequester,
            jump,
            spacing,
            onIncrement,
            onDecrement,
            startPadding,
            endPadding,
            enabled,
            p1,
            p2,
            p3,
            p4
        )
    }
}
