/*
 * Holds the fixed arguments for drawing one list item, and hands them to
 * LibraryActivity.pixelButtonListItem with the file, action, composer and flags given to each
 * call.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

class PixelButtonListItemLambda(
    val activity: LibraryActivity,
    val metrics: GbaTextMetrics,
    val otherMetrics: GbaTextMetrics,
    val handler: Function1<*, *>,
    val otherHandler: Function1<*, *>,
) : Function4<File, Function0<*>, Composer, Int, Any?> {

    /**
     * Activity comes first here, unlike the grid item wrapper, matching pixelButtonListItem's
     * parameter order.
     */
    override fun invoke(file: File, action: Function0<*>, composer: Composer, flags: Int): Any? {
        return LibraryActivity.pixelButtonListItem(activity, metrics, otherMetrics, handler, otherHandler, file, action, composer, flags)
    }
}
