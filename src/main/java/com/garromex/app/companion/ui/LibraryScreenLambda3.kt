/*
 * Packages a header slot, the current library section with its change callback, text metrics,
 * flags, a weight and three column slots into a callable whose first argument is a
 * BoxWithConstraintsScope. Each invocation forwards all of them to libraryScreenContent3, followed
 * by that scope, the Composer and change flags.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.garromex.app.companion.LibrarySection

class LibraryScreenLambda3(
    private val headerContent: @Composable () -> Unit,
    private val section: LibrarySection,
    private val metrics: GbaTextMetrics,
    private val detailMetrics: GbaTextMetrics,
    private val isActive: Boolean,
    private val onChange: (LibrarySection) -> Unit,
    private val isFocused: Boolean,
    private val isEnabled: Boolean,
    private val first: @Composable ColumnScope.() -> Unit,
    private val second: @Composable ColumnScope.() -> Unit,
    private val weight: Float,
    private val body: @Composable ColumnScope.() -> Unit,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * The scope arrives with each call rather than at construction, so the callee gets whatever
     * constraints the enclosing box supplies for that pass.
     */
    override fun invoke(scope: BoxWithConstraintsScope, composer: Composer, changed: Int) {
        libraryScreenContent3(headerContent,section,metrics,detailMetrics,isActive,onChange,isFocused,isEnabled,first,second,weight,body,scope,composer,changed)
    }
}
