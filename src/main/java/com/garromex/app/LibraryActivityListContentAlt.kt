/*
 * Captures the same inputs as LibraryActivityListContent, but each run goes to
 * LibraryActivity.listContentAlt, so the two differ only in which LibraryActivity method draws the
 * list.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Composable content callback for a list; forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivityListContentAlt(
    private val activity: LibraryActivity,
    private val list: List<*>,
    private val metrics: GbaTextMetrics,
    private val labelMetrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val picker: (File) -> Unit,
    private val secondPicker: (File) -> Unit,
    private val index: Int,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The list is typed List<*>, so element types are not checked here, and pairs such as
        // picker and secondPicker must stay in listContentAlt's order.
        LibraryActivity.listContentAlt(activity, list, metrics, labelMetrics, modifier, picker, secondPicker, index, flags, composer, changed)
    }
}
