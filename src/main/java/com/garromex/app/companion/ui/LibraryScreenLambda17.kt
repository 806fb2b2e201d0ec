/*
 * Stores a game, its text metrics, two flags, three no-argument callbacks, two composable slots
 * and two integers. Whenever it is called as a function of Composer and change flags, it replays
 * them into libraryScreenContent17.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class LibraryScreenLambda17(
    private val game: LibraryGame,
    private val metrics: GbaTextMetrics,
    private val detailMetrics: GbaTextMetrics,
    private val isActive: Boolean,
    private val isEnabled: Boolean,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
    private val content: @Composable ColumnScope.() -> Unit,
    private val headerContent: @Composable () -> Unit,
    private val first: Int,
    private val second: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments keep constructor order, with composer and changed appended last; a new field must
     * be added in both places at the same position.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent17(game,metrics,detailMetrics,isActive,isEnabled,onFirst,onSecond,onThird,content,headerContent,first,second,composer,changed)
    }
}
