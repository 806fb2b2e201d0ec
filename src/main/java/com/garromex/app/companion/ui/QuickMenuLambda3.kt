/*
 * Packages the quick menu's focus state, actions, view, sizing and text metrics as a composable
 * (Composer, Int) function. Each call forwards every captured value, in a fixed order, to
 * quickMenuLambda3.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import com.garromex.app.companion.QuickAction
import com.garromex.app.companion.data.SnapshotView

class QuickMenuLambda3(
    private val focus: State<Int>,
    private val state: QuickMenuState,
    private val actions: List<QuickAction>,
    private val unitSize: Float,
    private val view: SnapshotView,
    private val scale: Int,
    private val afterItems: Boolean?,
    private val metricsEnabled: Boolean,
    private val quickActions: QuickActions,
    private val metrics: GbaTextMetrics,
) : (Composer, Int) -> Any? {
    /**
     * The Composer and changed flags go last, after all captured values.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        quickMenuLambda3(
            focus, state, actions, unitSize, view, scale, afterItems, metricsEnabled, quickActions, metrics,
            composer, changed,
        )
}
