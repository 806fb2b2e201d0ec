/*
 * Captures five values and forwards them, followed by the Composer and changed Int, to
 * gbaMenuLambda44. textColor and tint are both Long, so their order must match the callee.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class GbaMenuLambda44(
    private val text: String,
    private val textColor: Long,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val tint: Long
) : Function2<Composer, Int, Any> {
    override operator fun invoke(composer: Composer, changed: Int) = gbaMenuLambda44(text, textColor, metrics, modifier, tint, composer, changed)
}
