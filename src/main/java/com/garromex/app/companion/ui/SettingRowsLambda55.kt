/*
 * Captures seventeen values and calls SettingRowsContent55 with them plus a composer and an int
 * each time it runs as a (Composer?, Int) -> Unit content lambda.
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
class SettingRowsLambda55(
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
    val valueMap: Map<String, String>,
    val onValue: (String, String) -> Unit,
    val jump: RowJump,
    val firstIndex: Int,
    val lastIndex: Int,
    val count: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Every property is fixed at construction, so only p1 and p2 differ between calls.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Order matters: columns, rowCount, firstIndex, lastIndex and count are all Int, so a
        // swapped pair would compile and pass wrong positions or counts.
        com.garromex.app.companion.ui.SettingRowsContent55(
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
            valueMap,
            onValue,
            jump,
            firstIndex,
            lastIndex,
            count,
            p1,
            p2
        )
    }
}
