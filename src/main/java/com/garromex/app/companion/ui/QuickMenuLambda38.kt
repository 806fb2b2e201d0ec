/*
 * Binds one QuickAction and its help text, with state, scale and metrics, into a composable
 * (Composer, Int) function that forwards everything to quickMenuLambda38.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

import com.garromex.app.companion.QuickAction

class QuickMenuLambda38(
    private val state: QuickMenuState,
    private val action: QuickAction,
    private val quickActions: QuickActions,
    private val help: String,
    private val scale: Float,
    private val metrics: GbaTextMetrics,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? =
        quickMenuLambda38(state, action, quickActions, help, scale, metrics, composer, changed)
}
