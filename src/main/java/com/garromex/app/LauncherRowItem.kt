/*
 * Draws one launcher list row by looking up the file at the index and rendering the activity's
 * libraryRowContent inside a LibraryRowScale. Every row uses the step for the LIST layout,
 * whatever layout is current. The metrics and onMain are passed through unchanged.
 */
package com.garromex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garromex.app.companion.LibraryLayout
import com.garromex.app.companion.LibrarySizes
import com.garromex.app.companion.ui.GbaTextMetrics
import com.garromex.app.companion.ui.LibraryRowScale

import java.io.File

private class LauncherRowItem(
    private val items: List<File>,
    private val metrics: GbaTextMetrics,
    private val small: GbaTextMetrics,
    private val activity: LibraryActivity,
    private val onMain: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        LibraryRowScale(LibrarySizes.step(LibraryLayout.LIST)) {
            activity.libraryRowContent(metrics, small, file, onMain)
        }
    }
}
