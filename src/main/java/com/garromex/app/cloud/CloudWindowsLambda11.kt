/*
 * Wraps seven captured values, three of them no-argument callbacks, as a (Composer, Int) -> Unit
 * function; invoke forwards them in constructor order, then both arguments, to
 * cloudWindowsLambda11.
 */
package com.garromex.app.cloud

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics

class CloudWindowsLambda11(val metrics: GbaTextMetrics, val head: CloudHead, val metrics1: GbaTextMetrics, val onFirst: Function0<Unit>, val onSecond: Function0<Unit>, val onThird: Function0<Unit>, val summary: SaveSummary) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = cloudWindowsLambda11(metrics,head,metrics1,onFirst,onSecond,onThird,summary ,p1, p2)
}
