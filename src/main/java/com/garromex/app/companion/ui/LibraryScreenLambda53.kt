/*
 * Bundles the library presentation, its actions, metrics, a header slot, the focus value, a
 * youngestLatestTitle column slot, the current showcase with its change callback, and a column
 * slot parameterised by a showcase. The result is a callable that takes a BoxWithConstraintsScope.
 * Each call forwards all of them to libraryScreenContent53, plus that scope, the Composer and
 * change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.garromex.app.companion.LibraryActions

class LibraryScreenLambda53(
    private val presentation: LibraryPresentation,
    private val actions: LibraryActions,
    private val metrics: GbaTextMetrics,
    private val detailMetrics: GbaTextMetrics,
    private val headerContent: @Composable () -> Unit,
    private val focus: LibraryFocus,
    private val youngestLatestTitle: @Composable ColumnScope.() -> Unit,
    private val showcase: LibraryShowcase,
    private val onChange: (LibraryShowcase) -> Unit,
    private val showcaseContent: @Composable ColumnScope.(LibraryShowcase) -> Unit,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * showcase is a val, so a different showcase reaches the callee only through a new instance
     * constructed with it.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        libraryScreenContent53(presentation,actions,metrics,detailMetrics,headerContent,focus,youngestLatestTitle,showcase,onChange,showcaseContent,scope,composer,changed)
    }
}
