/*
 * Captures fifteen values and, when called with a BoxWithConstraintsScope, a composer and an int,
 * passes them with those three arguments to SettingRowsBox1, standing in for a
 * (BoxWithConstraintsScope, Composer?, Int) -> Unit lambda. The scope gives the called code the
 * box's incoming constraints.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by the box content lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda1(
    val columns: Int,
    val onClick: (SettingsRow) -> Unit,
    val rows: List<Pair<SettingsRow, Int>>,
    val metrics: GbaTextMetrics,
    val onChange: (UiState) -> Unit,
    val scrollState: ScrollState,
    val listState: LazyListState,
    val spacing: Dp,
    val rowCount: Int,
    val onBack: () -> Unit,
    val focusRequester: FocusRequester,
    val onValue: (String, String) -> Unit,
    val jump: RowJump,
    val enabled: Boolean,
    val items: List<Pair<SettingsRow, Int>>
) : Function3<BoxWithConstraintsScope, Composer?, Int, Unit> {
    /**
     * Nothing is computed here: the captured values go first and the receiver, composer and int go
     * last, unchanged.
     */
    override fun invoke(p1: BoxWithConstraintsScope, p2: Composer?, p3: Int) {
        // rows and items have the same type and sit third and last, so passing one in place of the
        // other would compile unnoticed; keep this order matched to the parameters of
        // SettingRowsBox1.
        com.garromex.app.companion.ui.SettingRowsBox1(
            columns,
            onClick,
            rows,
            metrics,
            onChange,
            scrollState,
            listState,
            spacing,
            rowCount,
            onBack,
            focusRequester,
            onValue,
            jump,
            enabled,
            items,
            p1,
            p2,
            p3
        )
    }
}
