/*
 * Packages expanded and highlighted flags, scale, offsets, a MonView, Density and text metrics
 * into a three-argument function that forwards each call to homeScreenLambda14.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Density
import com.garromex.app.companion.data.MonView

internal class HomeScreenLambda14(private val expanded: Boolean, private val scale: Float, private val offsetX: Float, private val offsetY: Float, private val highlighted: Boolean, private val view: MonView, private val density: Density, private val metrics: GbaTextMetrics) : Function3<Any?, Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // Unlike the other casts here, p2 is cast to a nullable Composer, so a null passes
        // through; p1 and p3 must be non-null.
        return homeScreenLambda14(expanded, scale, offsetX, offsetY, highlighted, view, density, metrics, p1 as BoxWithConstraintsScope, p2 as Composer?, p3 as Int)
    }
}
