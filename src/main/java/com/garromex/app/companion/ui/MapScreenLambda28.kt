/*
 * Keeps text metrics, two callbacks, a list, a region model and a selection callback, and passes
 * them to mapScreenContent28 with the Composer and Int given at each call.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.RegionMapModel

class MapScreenLambda28(
    val metrics: GbaTextMetrics,
    val onFirst: () -> Unit,
    val onSecond: () -> Unit,
    val items: List<*>,
    val model: RegionMapModel,
    val onSelect: (Any?) -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The onSelect callback takes Any?, so its argument type is not checked here.
        mapScreenContent28(metrics, onFirst, onSecond, items, model, onSelect, p1, p2)
    }
}
