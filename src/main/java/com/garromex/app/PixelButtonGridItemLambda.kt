/*
 * Holds the fixed arguments for drawing one grid item, and hands them to
 * LibraryActivity.pixelButtonGridItem together with the file, action, composer and flags given to
 * each call.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

class PixelButtonGridItemLambda(
    val metrics: GbaTextMetrics,
    val otherMetrics: GbaTextMetrics,
    val activity: LibraryActivity,
    val handler: Function1<*, *>,
    val otherHandler: Function1<*, *>,
) : Function4<File, Function0<*>, Composer, Int, Any?> {

    /**
     * Metrics come before activity here, unlike the list item wrapper, matching
     * pixelButtonGridItem's parameter order.
     */
    override fun invoke(file: File, action: Function0<*>, composer: Composer, flags: Int): Any? {
        return LibraryActivity.pixelButtonGridItem(metrics, otherMetrics, activity, handler, otherHandler, file, action, composer, flags)
    }
}
