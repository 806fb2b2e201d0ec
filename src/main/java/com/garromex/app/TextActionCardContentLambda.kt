/*
 * Captures a launcher card and the values that go with it for
 * LibraryActivity.textActionCardContent, and replays that call with a supplied composer and flags.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

class TextActionCardContentLambda(
    val card: LibraryActivity.LauncherCard,
    val activity: LibraryActivity,
    val metrics: GbaTextMetrics,
    val file: File,
    val action: Function0<*>,
    val otherAction: Function0<*>,
    val state: MutableState<*>,
) : Function2<Composer, Int, Any?> {

    /**
     * The card comes before activity, and the state object is passed by reference.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.textActionCardContent(card, activity, metrics, file, action, otherAction, state, composer, flags)
    }
}
