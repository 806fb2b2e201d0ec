/*
 * Acts as a per-index composable item builder. Given an index plus the Composer and changed flags,
 * it calls quickMenuLambda35 with the captured items, view, actions, state and sizing, and places
 * the index after them.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

import com.garromex.app.companion.data.SnapshotView

class QuickMenuLambda35(
    private val items: List<String>,
    private val view: SnapshotView,
    private val quickActions: QuickActions,
    private val state: QuickMenuState,
    private val scale: Int,
    private val afterItems: Boolean?,
    private val metricsEnabled: Boolean,
    private val metrics: GbaTextMetrics,
) : (Int, Composer, Int) -> Any? {
    override fun invoke(
        index: Int,
        composer: Composer,
        changed: Int,
    ): Any? = quickMenuLambda35(
        items, view, quickActions, state, scale, afterItems, metricsEnabled,
        metrics, index, composer, changed)
}
