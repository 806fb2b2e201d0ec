/*
 * Captures the icon, label, metrics, modifier, flag, action and the changed and defaults values
 * for LibraryActivity.retroIconButton, and replays that call with the composer and flags given to
 * invoke.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.garromex.app.companion.ui.GbaTextMetrics

class RetroIconButtonLambda(
    val activity: LibraryActivity,
    val icon: ImageVector,
    val label: String,
    val metrics: GbaTextMetrics,
    val modifier: Modifier,
    val flag: Boolean,
    val action: Function0<*>,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Arguments are passed in field order.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.retroIconButton(activity, icon, label, metrics, modifier, flag, action, changed, defaults, composer, flags)
    }
}
