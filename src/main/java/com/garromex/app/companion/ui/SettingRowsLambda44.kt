/*
 * Holds sixteen values and, whenever a lazy list runs its content block, passes them with the
 * LazyListScope receiver to settingRowsList44.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by a lazy list content lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda44(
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
     * This is a plain builder call with no composer, so no changed-flags int is passed either.
     */
    override fun invoke(p1: LazyListScope) {
        // Several arguments share a type (the Int range and count, the two row callbacks, the two
        // paddings); the order here must match settingRowsList44 exactly.
        com.garromex.app.companion.ui.settingRowsList44(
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
