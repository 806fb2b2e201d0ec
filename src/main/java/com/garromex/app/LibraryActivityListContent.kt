/*
 * Turns a list and its two per-file pickers into a (Composer, Int) callback; each run hands the
 * same list, modifier and pickers to LibraryActivity.listContent.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ui.GbaTextMetrics
import java.io.File

/**
 * Composable content callback for a list; forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivityListContent(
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
        // metrics and labelMetrics, and picker and secondPicker, are same-typed pairs, so a swap
        // would compile; keep this order aligned with listContent.
        LibraryActivity.listContent(activity, list, metrics, labelMetrics, modifier, picker, secondPicker, index, flags, composer, changed)
    }
}
