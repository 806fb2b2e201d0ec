/*
 * Holds what libraryScreenContent4 takes: a section and its change callback, metrics, a Modifier,
 * flags, a weight, four composable slots and three integers. Whenever it is invoked as a function
 * of Composer and change flags, it supplies all of these plus those two values.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibrarySection

class LibraryScreenLambda4(
    private val section: LibrarySection,
    private val metrics: GbaTextMetrics,
    private val detailMetrics: GbaTextMetrics,
    private val onChange: (LibrarySection) -> Unit,
    private val modifier: Modifier,
    private val isActive: Boolean,
    private val isFocused: Boolean,
    private val weight: Float,
    private val isEnabled: Boolean,
    private val first: @Composable ColumnScope.() -> Unit,
    private val second: @Composable ColumnScope.() -> Unit,
    private val headerContent: @Composable () -> Unit,
    private val body: @Composable ColumnScope.() -> Unit,
    private val changedFlags: Int,
    private val second1: Int,
    private val first1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changedFlags, second1 and first1 are fixed at construction and travel separately from the
     * per-call changed value. A reorder of these adjacent Int arguments would still compile, so
     * they must match the constructor order by hand.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent4(section,metrics,detailMetrics,onChange,modifier,isActive,isFocused,weight,isEnabled,first,second,headerContent,body,changedFlags,second1,first1,composer,changed)
    }
}
