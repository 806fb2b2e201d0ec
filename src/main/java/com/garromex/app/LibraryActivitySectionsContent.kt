/*
 * Bundles everything the library sections view needs (two sections, a projection, two lists and
 * several booleans) into a (Composer, Int) callback, and every run passes them unchanged to
 * LibraryActivity.sectionsContent.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.LibraryProjection
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.ui.GbaTextMetrics

/**
 * Composable content callback for the library sections; forwards its captured arguments to [LibraryActivity].
 */
class LibraryActivitySectionsContent(
    private val activity: LibraryActivity,
    private val metrics: GbaTextMetrics,
    private val section: LibrarySection,
    private val labelMetrics: GbaTextMetrics,
    private val flag: Boolean,
    private val otherSection: LibrarySection,
    private val projection: LibraryProjection,
    private val list: List<*>,
    private val secondList: List<*>,
    private val secondFlag: Boolean,
    private val index: Int,
    private val thirdFlag: Boolean,
) : (Composer, Int) -> Unit {
    /**
     * Holds no state between runs; only composer and changed differ from call to call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // section and otherSection, list and secondList, and the three booleans are same-typed, so
        // only this order keeps each in its place.
        LibraryActivity.sectionsContent(activity, metrics, section, labelMetrics, flag, otherSection, projection, list, secondList, secondFlag, index, thirdFlag, composer, changed)
    }
}
