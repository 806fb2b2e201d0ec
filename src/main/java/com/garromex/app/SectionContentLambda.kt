/*
 * Captures twelve values for LibraryActivity.sectionContent: two metrics, two sections, a
 * projection, two lists, three flags and an index. Each invoke supplies only a composer and flags
 * and forwards everything in field order.
 */
package com.garromex.app

import androidx.compose.runtime.Composer
import com.garromex.app.companion.LibraryProjection
import com.garromex.app.companion.LibrarySection
import com.garromex.app.companion.ui.GbaTextMetrics

class SectionContentLambda(
    val activity: LibraryActivity,
    val metrics: GbaTextMetrics,
    val section: LibrarySection,
    val otherMetrics: GbaTextMetrics,
    val flag: Boolean,
    val otherSection: LibrarySection,
    val projection: LibraryProjection,
    val list: List<*>,
    val otherList: List<*>,
    val otherFlag: Boolean,
    val index: Int,
    val lastFlag: Boolean,
) : Function2<Composer, Int, Any?> {

    /**
     * Keep the field order in step with sectionContent's parameters, because the many same-typed
     * flags, metrics, sections and lists would still compile if two were swapped.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        return LibraryActivity.sectionContent(activity, metrics, section, otherMetrics, flag, otherSection, projection, list, otherList, otherFlag, index, lastFlag, composer, flags)
    }
}
