/*
 * Holds the panel's parameters and, when invoked as a composable, renders them through
 * achievementsScreenPanel, passing the stored content composable along.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable

private class AchievementsScreenLambda32(
    private val metrics: GbaTextMetrics,
    private val enabled: Boolean,
    private val title: String,
    private val subtitle: String,
    private val hint: String,
    private val content: @Composable () -> Unit,
    private val small: GbaTextMetrics,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = achievementsScreenPanel(metrics, enabled, title, subtitle, hint, content, small)
}
