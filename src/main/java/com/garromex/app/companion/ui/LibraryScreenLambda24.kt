/*
 * Captures two text metrics, a label, a string change callback and a click callback. On each
 * invocation it hands them, with the Composer and change flags, to libraryScreenContent24.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class LibraryScreenLambda24(
    private val metrics: GbaTextMetrics,
    private val label: String,
    private val onChange: (String) -> Unit,
    private val detailMetrics: GbaTextMetrics,
    private val onClick: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        libraryScreenContent24(metrics,label,onChange,detailMetrics,onClick,composer,changed)
    }
}
