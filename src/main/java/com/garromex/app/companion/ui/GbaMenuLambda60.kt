/*
 * Carries an enabled flag, metrics, a modifier, a two-argument content function typed by T and F,
 * a tap action, title texts, a body function and a count. It passes them with the Composer and Int
 * to gbaMenuContent60.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda60<T, F>(
    private val enabled: Boolean,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val content: (T, F) -> Unit,
    private val onTap: Function0<Unit>,
    private val title: String,
    private val subtitle: String,
    private val body: (String, Float, Boolean) -> Unit,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        gbaMenuContent60(
    enabled,
    metrics,
    modifier,
    content,
    onTap,
    title,
    subtitle,
    body,
    count,
    p1,
    p2,
)
    }
}
