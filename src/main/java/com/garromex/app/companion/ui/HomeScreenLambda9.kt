/*
 * Bundles metrics, spacing, the MiniMap, card and trainer lists, title, snapshot, map spot,
 * trainer card info and two callbacks into a three-argument function that forwards to
 * homeScreenLambda9.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import com.garromex.app.companion.data.SnapshotView
import com.garromex.app.companion.data.TrainerCardInfo

internal class HomeScreenLambda9(private val metrics: GbaTextMetrics, private val spacing: Float, private val titleMetrics: GbaTextMetrics, private val map: MiniMap, private val cards: List<Any?>, private val trainers: List<Any?>, private val title: String, private val snapshot: SnapshotView, private val onClick: (Any?) -> Any?, private val spot: XyMapSpot, private val onCardSelect: (Any?) -> Any?, private val info: TrainerCardInfo) : Function3<Any?, Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // Both callbacks are handed on unchanged; this class never invokes them itself, and the
        // three arguments must be a BoxWithConstraintsScope, Composer and Int.
        return homeScreenLambda9(metrics, spacing, titleMetrics, map, cards, trainers, title, snapshot, onClick, spot, onCardSelect, info, p1 as BoxWithConstraintsScope, p2 as Composer, p3 as Int)
    }
}
