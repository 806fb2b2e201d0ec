/*
 * Captures the file, metrics, two actions and a MutableState for LibraryActivity.romEntryContent,
 * and replays that call with a supplied composer and flags.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

class RomEntryContentLambda(
    val activity: LibraryActivity,
    val file: File,
    val metrics: GbaTextMetrics,
    val action: Function0<*>,
    val otherAction: Function0<*>,
    val state: MutableState<*>,
) : Function2<Composer, Int, Any?> {

    /**
     * The same state object is passed on, so writes made through it are seen by every other holder
     * of that reference.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.romEntryContent(activity, file, metrics, action, otherAction, state, composer, flags)
    }
}
