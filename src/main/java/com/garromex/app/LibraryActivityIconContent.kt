/*
 * Captures an icon, its label, its styling and its click action as a (Composer, Int) callback, so
 * the icon can be drawn later through LibraryActivity.iconContent.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.garromex.app.companion.ui.GbaTextMetrics

/**
 * Composable content callback for an icon with a label; forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivityIconContent(
    private val activity: LibraryActivity,
    private val vector: ImageVector,
    private val label: String,
    private val metrics: GbaTextMetrics,
    private val modifier: Modifier,
    private val flag: Boolean,
    private val action: () -> Unit,
    private val index: Int,
    private val flags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // index, flags and changed are all Int, so the compiler cannot catch a reordering; keep
        // this order matched to iconContent.
        LibraryActivity.iconContent(activity, vector, label, metrics, modifier, flag, action, index, flags, composer, changed)
    }
}
