/*
 * Holds the show value, screen size, scaling, metrics, items and dismiss callback, and forwards
 * them with the Composer and changed flags to quickMenuLambda7 as a composable function.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class QuickMenuLambda7(
    private val u: Float,
    private val show: HealShow,
    private val onDismiss: () -> Unit,
    private val screenW: Float,
    private val screenH: Float,
    private val scale: Float,
    private val metrics: GbaTextMetrics,
    private val items: List<String>,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? =
        quickMenuLambda7(
            u, show, onDismiss, screenW, screenH, scale, metrics, items,
            composer, changed,
        )
}
