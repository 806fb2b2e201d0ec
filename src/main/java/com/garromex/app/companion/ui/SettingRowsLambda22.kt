/*
 * Captures sixteen values and, when a lazy list builds its content, calls settingRowsList22 with
 * them and the LazyListScope receiver, standing in for a LazyListScope.() -> Unit block.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by a lazy list content lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda22(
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
    val enabled: Boolean,
    val onValue: (String, String) -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * No composer is passed: the receiver is a list-building scope, not a composable call.
     */
    override fun invoke(p1: LazyListScope) {
        // onIncrement and onDecrement share a type, as do startPadding and endPadding, so their
        // order here is the only thing telling them apart.
        com.garromex.app.companion.ui.settingRowsList22(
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
            onValue,
            p1
        )
    }
}
