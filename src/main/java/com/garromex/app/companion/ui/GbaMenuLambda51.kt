/*
 * Holds a title, subtitle, label, button label, three no-argument actions, a width and a height.
 * It forwards them with the invoking Composer and Int to gbaMenuContent51.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class GbaMenuLambda51(
    private val title: String,
    private val subtitle: String,
    private val label: String,
    private val metrics: GbaTextMetrics,
    private val onA: Function0<Unit>,
    private val onB: Function0<Unit>,
    private val buttonLabel: String,
    private val onC: Function0<Unit>,
    private val width: Int,
    private val height: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onA, onB and onC have the same type, so only this order tells them apart.
        gbaMenuContent51(
    title,
    subtitle,
    label,
    metrics,
    onA,
    onB,
    buttonLabel,
    onC,
    width,
    height,
    p1,
    p2,
)
    }
}
