/*
 * Captures nine values, including a required content slot and an optional footer slot that runs
 * with a BoxWithConstraintsScope receiver. It forwards them with the Composer and changed Int to
 * gbaMenuLambda63.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda63(
    private val enabled: Boolean,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val content: @Composable () -> Unit,
    private val onClick: () -> Unit,
    private val title: String,
    private val subtitle: String,
    private val footer: (@Composable BoxWithConstraintsScope.() -> Unit)?,
    private val flags: Int
) : Function2<Composer, Int, Any> {
    /**
     * footer may be null and is passed through as it is, so the callee decides what a missing
     * footer means.
     */
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda63(enabled, metrics, modifier, content, onClick, title, subtitle, footer, flags, composer, changed)
}
