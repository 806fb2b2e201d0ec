/*
 * Captures a file's section inputs, including three click actions, as a (Composer, Int) callback
 * that runs LibraryActivity.sectionContent each time Compose invokes it.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Composable content callback that forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivitySectionContent(
    private val activity: LibraryActivity,
    private val flag: Boolean,
    private val action: () -> Unit,
    private val file: File,
    private val metrics: GbaTextMetrics,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit,
    private val index: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The compiler cannot tell the three () -> Unit actions apart, so their order must match
        // sectionContent's.
        LibraryActivity.sectionContent(activity, flag, action, file, metrics, secondAction, thirdAction, index, composer, changed)
    }
}
