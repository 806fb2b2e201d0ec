/*
 * Captures thirteen values and hands them, followed by a composer and an int, to
 * SettingRowsContent18 whenever it is called as a (Composer?, Int) -> Unit content lambda. It has
 * no enabled flag or index range.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by a content lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda18(
    val rows: List<Pair<SettingsRow, Int>>,
    val metrics: GbaTextMetrics,
    val columns: Int,
    val onClick: (SettingsRow) -> Unit,
    val scrollState: ScrollState,
    val listState: LazyListState,
    val spacing: Dp,
    val rowCount: Int,
    val onBack: () -> Unit,
    val focusRequester: FocusRequester,
    val onChange: (UiState) -> Unit,
    val onValue: (String, String) -> Unit,
    val jump: RowJump
) : Function2<Composer?, Int, Unit> {
    /**
     * Only p1 and p2 vary between calls; the captured callbacks and states are the same objects
     * each time.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // columns and rowCount are both Int, so keeping them in this order is what keeps their
        // meaning.
        com.garromex.app.companion.ui.SettingRowsContent18(
            rows,
            metrics,
            columns,
            onClick,
            scrollState,
            listState,
            spacing,
            rowCount,
            onBack,
            focusRequester,
            onChange,
            onValue,
            jump,
            p1,
            p2
        )
    }
}
