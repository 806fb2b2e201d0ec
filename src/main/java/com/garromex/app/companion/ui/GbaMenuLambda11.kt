/*
 * Holds a text, colour, metrics, modifier and background. When it is invoked with a Composer and
 * an Int, it forwards all of them unchanged and in that order to gbaMenuContent11.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda11(
    private val text: String,
    private val color: Long,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val background: Long,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        gbaMenuContent11(
    text,
    color,
    metrics,
    modifier,
    background,
    p1,
    p2,
)
    }
}
