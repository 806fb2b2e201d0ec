/*
 * Holds the arguments for libraryScreenContent54: presentation, actions, metrics, the showcase
 * change callback, a Modifier, the focus value stored as isActive, two composable slots, the
 * current showcase, a slot taking a LibraryShowcase, and three integers. Whenever it is invoked,
 * it passes them along with the Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibraryActions

class LibraryScreenLambda54(
    private val presentation: LibraryPresentation,
    private val actions: LibraryActions,
    private val metrics: GbaTextMetrics,
    private val detailMetrics: GbaTextMetrics,
    private val onChange: (LibraryShowcase) -> Unit,
    private val modifier: Modifier,
    private val isActive: LibraryFocus,
    private val headerContent: @Composable () -> Unit,
    private val youngestLatestTitle: @Composable ColumnScope.() -> Unit,
    private val showcase: LibraryShowcase,
    private val showcaseContent: @Composable ColumnScope.(LibraryShowcase) -> Unit,
    private val classicsShowcaseCard: Int,
    private val youngestLatestShowcaseCard: Int,
    private val displayTitle: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * classicsShowcaseCard, youngestLatestShowcaseCard and displayTitle are adjacent Ints, so
     * their order here must match the constructor by hand.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent54(presentation,actions,metrics,detailMetrics,onChange,modifier,isActive,headerContent,youngestLatestTitle,showcase,showcaseContent,classicsShowcaseCard,youngestLatestShowcaseCard,displayTitle,composer,changed)
    }
}
