/*
 * Stores text metrics, a label, a click callback, fly targets, a region model and a selection
 * callback, and passes them to mapScreenContent41 each time it is called with a Composer and an
 * Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.FlyTargets
import com.garromex.app.companion.data.RegionMapModel

class MapScreenLambda41(
    val metrics: GbaTextMetrics,
    val label: String,
    val onClick: () -> Unit,
    val targets: FlyTargets,
    val model: RegionMapModel,
    val onSelect: (Any?) -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The six captured values precede the Composer and the Int, matching mapScreenContent41's
        // positional parameters.
        mapScreenContent41(metrics, label, onClick, targets, model, onSelect, p1, p2)
    }
}
