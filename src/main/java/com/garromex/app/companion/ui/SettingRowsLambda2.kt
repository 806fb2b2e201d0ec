/*
 * Captures sixteen values and calls SettingRowsContent2 with them plus a composer and an int when
 * used as a (Composer?, Int) -> Unit content lambda. Unlike the other content holders, it captures
 * no RowJump.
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
class SettingRowsLambda2(
    val rows: List<Pair<SettingsRow, Int>>,
    val metrics: GbaTextMetrics,
    val columns: Int,
    val onClick: (SettingsRow) -> Unit,
    val scrollState: ScrollState,
    val spacing: Dp,
    val rowCount: Int,
    val onBack: () -> Unit,
    val focusRequester: FocusRequester,
    val onChange: (UiState) -> Unit,
    val enabled: Boolean,
    val listState: LazyListState,
    val onValue: (String, String) -> Unit,
    val firstIndex: Int,
    val lastIndex: Int,
    val count: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * A plain pass-through: no value is checked or converted before the call.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // The last three captured values, firstIndex, lastIndex and count, are all Int, as are
        // columns and rowCount; a reordering among them would compile and pass wrong numbers.
        com.garromex.app.companion.ui.SettingRowsContent2(
            rows,
            metrics,
            columns,
            onClick,
            scrollState,
            spacing,
            rowCount,
            onBack,
            focusRequester,
            onChange,
            enabled,
            listState,
            onValue,
            firstIndex,
            lastIndex,
            count,
            p1,
            p2
        )
    }
}
