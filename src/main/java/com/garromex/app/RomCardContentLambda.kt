/*
 * Captures the flag, three actions, file, metrics and changed value for
 * LibraryActivity.romCardContent, and replays that call with a supplied composer and flags.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

class RomCardContentLambda(
    val activity: LibraryActivity,
    val flag: Boolean,
    val action: Function0<*>,
    val file: File,
    val metrics: GbaTextMetrics,
    val otherAction: Function0<*>,
    val lastAction: Function0<*>,
    val changed: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * The flag and first action come before file here, following the field order.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.romCardContent(activity, flag, action, file, metrics, otherAction, lastAction, changed, composer, flags)
    }
}
