/*
 * Captures a selection flag, a click callback, a weight, an enabled flag, a string list, an
 * expanded flag, a color and metrics, and forwards them with the Composer to
 * libraryScreenContent21 when invoked.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class LibraryScreenLambda21(
    private val isSelected: Boolean,
    private val onClick: () -> Unit,
    private val weight: Float,
    private val isEnabled: Boolean,
    private val items: List<String>,
    private val isExpanded: Boolean,
    private val color: Long,
    private val metrics: GbaTextMetrics,
) : Function2<Composer, Int, Unit> {
    /**
     * color stays a raw Long and passes through unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent21(isSelected,onClick,weight,isEnabled,items,isExpanded,color,metrics,composer,changed)
    }
}
