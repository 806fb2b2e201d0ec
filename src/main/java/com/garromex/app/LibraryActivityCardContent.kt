/*
 * Wraps one launcher card's inputs as a (Composer, Int) callback that Compose runs later, and each
 * run calls LibraryActivity.cardContent.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Composable content callback for a launcher card; forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivityCardContent(
    private val card: LibraryActivity.LauncherCard,
    private val activity: LibraryActivity,
    private val metrics: GbaTextMetrics,
    private val file: File,
    private val action: () -> Unit,
    private val secondAction: () -> Unit,
    private val state: MutableState<*>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // action and secondAction share a type, so swapping them here would still compile; the
        // order must follow cardContent's parameters.
        LibraryActivity.cardContent(card, activity, metrics, file, action, secondAction, state, composer, changed)
    }
}
