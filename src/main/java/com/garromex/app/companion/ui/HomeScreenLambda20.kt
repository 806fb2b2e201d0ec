/*
 * Captures a label, metrics, size, box, map spot, MiniMap and SnapshotView as a two-argument
 * function that forwards each call to homeScreenLambda20.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.SnapshotView

internal class HomeScreenLambda20(private val label: String, private val metrics: GbaTextMetrics, private val size: Float, private val box: HomeLayouts.Box, private val spot: XyMapSpot, private val map: MiniMap, private val snapshot: SnapshotView) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any {
        // Values are passed by position, so this order has to follow homeScreenLambda20's
        // parameters.
        return homeScreenLambda20(label, metrics, size, box, spot, map, snapshot, p1 as Composer, p2 as Int)
    }
}
