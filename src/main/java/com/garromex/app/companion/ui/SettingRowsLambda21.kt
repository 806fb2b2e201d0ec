/*
 * Captures fourteen values, among them a SnapshotStateMap, and passes them with a composer and an
 * int to SettingRowsContent21 when called as a (Composer?, Int) -> Unit content lambda.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by a content lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda21(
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
    val valueMap: SnapshotStateMap<String, String>,
    val onValue: (String, String) -> Unit,
    val jump: RowJump
) : Function2<Composer?, Int, Unit> {
    /**
     * valueMap is held by reference, so entries written to the map after construction are visible
     * on each call.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        // Reads of a SnapshotStateMap during composition are tracked by Compose snapshots, so
        // later changes to valueMap can trigger recomposition of the code that read it.
        com.garromex.app.companion.ui.SettingRowsContent21(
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
            p1,
            p2
        )
    }
}
