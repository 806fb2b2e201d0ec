/*
 * Holds a MonView with its slot, click handler and layout values, and exposes them as a
 * two-argument function forwarding each call to homeScreenLambda13.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.data.MonView

internal class HomeScreenLambda13(private val view: MonView, private val index: Int, private val enabled: Boolean, private val metrics: GbaTextMetrics, private val modifier: Modifier, private val onClick: () -> Any?, private val slot: Int) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any {
        // p1 must be a Composer and p2 an Int, or the casts throw.
        return homeScreenLambda13(view, index, enabled, metrics, modifier, onClick, slot, p1 as Composer, p2 as Int)
    }
}
