/*
 * Captures the file, metrics, flag, handler, two actions and changed value for
 * LibraryActivity.romCardActions, and replays that call with a supplied composer and flags.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

class RomCardActionsLambda(
    val activity: LibraryActivity,
    val file: File,
    val metrics: GbaTextMetrics,
    val flag: Boolean,
    val handler: Function1<*, *>,
    val action: Function0<*>,
    val otherAction: Function0<*>,
    val changed: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Unlike the button wrappers, there is no defaults value to pass on.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.romCardActions(activity, file, metrics, flag, handler, action, otherAction, changed, composer, flags)
    }
}
