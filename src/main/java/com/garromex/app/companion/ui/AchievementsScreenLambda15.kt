/*
 * Captures the achievements screen state and, when invoked as a composable, forwards all of it
 * unchanged to achievementsScreenContent. The arguments are passed by position in the order they
 * are stored. If that function's parameter order changes, this call must change with it, or values
 * of the same type, such as small and metrics, would silently swap.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garromex.app.companion.Achievement
import com.garromex.app.companion.AchievementGame

private class AchievementsScreenLambda15(
    private val items: List<Achievement>,
    private val game: AchievementGame,
    private val filter: AchievementFilter,
    private val onBack: () -> Unit,
    private val small: GbaTextMetrics,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val onRetry: () -> Unit,
    private val title: String,
    private val listState: LazyListState,
    private val focus: AchievementFocus?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = achievementsScreenContent(items, game, filter, onBack, small, metrics, modifier, onRetry, title, listState, focus)
}
