/*
 * Draws one achievement list row, preceded by a section heading when that row starts a new
 * section. The row itself is taken from items, while the heading test and the divider flag look at
 * neighbouring entries in shown, so both lists are read at the same index i.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garromex.app.companion.Achievement
import com.garromex.app.companion.i18n.tr

private class AchievementListItemContent(
    private val items: List<Achievement>,
    private val shown: List<Achievement>,
    private val small: GbaTextMetrics,
    private val metrics: GbaTextMetrics,
    private val focus: AchievementFocus?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val achievement = items[i]
        // A heading appears at index 0 or wherever the previous entry's section differs; for
        // sections A, A, B, headings go above rows 0 and 2.
        if (i == 0 || shown[i - 1].section != achievement.section) {
            GbaText(
                tr(achievement.section),
                OptionColors.muted,
                OptionColors.mutedShadow,
                small,
                Modifier.padding(
                    start = metrics.u * 6,
                    top = metrics.u * if (i == 0) 2 else 6,
                    bottom = metrics.u * 2,
                ),
            )
        }
        // The fourth argument is true when the next entry shares this section, so it is false for
        // the last row of each section; the last argument marks the focused achievement by id.
        AchievementRow(achievement, metrics, small, i < shown.lastIndex && shown[i + 1].section == achievement.section, focus != null && achievement.id == focus.id)
    }
}
