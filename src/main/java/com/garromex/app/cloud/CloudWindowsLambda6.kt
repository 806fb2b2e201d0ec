/*
 * Holds ten captured values, among them three no-argument callbacks and a SyncPlanner.Side, as a
 * (Composer, Int) -> Unit function; invoke passes them in constructor order, then the composer and
 * the integer, to cloudWindowsLambda6.
 */
package com.garromex.app.cloud

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics

class CloudWindowsLambda6(val metrics: GbaTextMetrics, val flag: Boolean, val text: String, val head: CloudHead, val metrics1: GbaTextMetrics, val onFirst: Function0<Unit>, val side: SyncPlanner.Side, val onSecond: Function0<Unit>, val onThird: Function0<Unit>, val summary: SaveSummary) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = cloudWindowsLambda6(metrics,flag,text,head,metrics1,onFirst,side,onSecond,onThird,summary ,p1, p2)
}
