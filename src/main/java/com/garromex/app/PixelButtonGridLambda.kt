/*
 * Captures every argument of LibraryActivity.pixelButtonGrid, including its changed and defaults
 * values, so any holder of a Composer and flags value can make the grid call later.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ui.GbaTextMetrics

class PixelButtonGridLambda(
    val activity: LibraryActivity,
    val list: List<*>,
    val metrics: GbaTextMetrics,
    val otherMetrics: GbaTextMetrics,
    val modifier: Modifier,
    val handler: Function1<*, *>,
    val otherHandler: Function1<*, *>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed in field order.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.pixelButtonGrid(activity, list, metrics, otherMetrics, modifier, handler, otherHandler, changed, defaults, composer, flags)
    }
}
