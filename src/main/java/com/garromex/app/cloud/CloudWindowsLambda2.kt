/*
 * Packages six captured values as a (Composer, Int) -> Unit function; invoke hands them unchanged,
 * followed by the composer and the integer, to cloudWindowsLambda2.
 */
package com.garromex.app.cloud

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics

class CloudWindowsLambda2(val metrics: GbaTextMetrics, val metrics1: GbaTextMetrics, val text: String, val flag: Boolean, val summary: SaveSummary, val timestamp: Long?) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = cloudWindowsLambda2(metrics,metrics1,text,flag,summary,timestamp ,p1, p2)
}
