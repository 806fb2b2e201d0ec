/*
 * Stores a game, two metrics, two flags, three callbacks, a subtitle, two composable slots and
 * three integers. Whenever Compose calls it, it replays them into libraryScreenContent50, followed
 * by the Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class LibraryScreenLambda50(
    private val game: LibraryGame,
    private val metrics: GbaTextMetrics,
    private val detailMetrics: GbaTextMetrics,
    private val isActive: Boolean,
    private val isEnabled: Boolean,
    private val onFirst: () -> Unit,
    private val subtitle: String,
    private val onSecond: () -> Unit,
    private val onThird: () -> Unit,
    private val content: @Composable ColumnScope.() -> Unit,
    private val headerContent: @Composable () -> Unit,
    private val second: Int,
    private val first: Int,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * second precedes first here, as in the constructor, and changedFlags is a construction-time
     * value distinct from the per-call changed.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent50(game,metrics,detailMetrics,isActive,isEnabled,onFirst,subtitle,onSecond,onThird,content,headerContent,second,first,changedFlags,composer,changed)
    }
}
