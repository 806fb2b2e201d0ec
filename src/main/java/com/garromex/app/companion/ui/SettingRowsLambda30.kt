package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp

/**
 * Holds the values captured by a header lambda of the setting rows and forwards its call.
 */
class SettingRowsLambda30(
    val spacing: Dp,
    val enabled: Boolean,
    val metrics: GbaTextMetrics,
    val padding: Dp?,
    val rows: List<Pair<SettingsRow, Int>>,
    val count: Int,
    val flag: Boolean,
    val onClick: (SettingsRow) -> Unit
) : Function2<Composer?, Int, Unit> {
    /**
     * padding may be null and is forwarded as is. enabled and flag are both Booleans, so their
     * positions must not be swapped.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        com.garromex.app.companion.ui.SettingRowsHeader30(
            spacing,
            enabled,
            metrics,
            padding,
            rows,
            count,
            flag,
            onClick,
            p1,
            p2
        )
    }
}
