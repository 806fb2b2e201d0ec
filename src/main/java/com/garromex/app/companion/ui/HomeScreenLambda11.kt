/*
 * Wraps captured values as a two-argument function that forwards each call to homeScreenLambda11.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

internal class HomeScreenLambda11(private val index: Int, private val width: Float, private val items: List<Any?>, private val enabled: Boolean, private val metrics: GbaTextMetrics, private val onSelect: (Any?) -> Any?) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any {
        // A p1 that isn't a Composer or a p2 that isn't an Int makes the cast throw.
        return homeScreenLambda11(index, width, items, enabled, metrics, onSelect, p1 as Composer, p2 as Int)
    }
}
