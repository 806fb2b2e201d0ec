/*
 * Stores eleven values and on invoke forwards them, in declaration order, plus the Composer and
 * Int call arguments to libraryToolsBlock21, returning its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibrarySection

class LibraryToolsExternalSyntheticLambda21(
    val titleMetrics: GbaTextMetrics, 
    val compact: Boolean, 
    val expanded: Boolean, 
    val modifier: Modifier, 
    val padding: PaddingValues, 
    val width: Float, 
    val section: LibrarySection, 
    val bodyMetrics: GbaTextMetrics, 
    val enabled: Boolean, 
    val selectedSection: LibrarySection, 
    val onSectionClick: (LibrarySection) -> Unit
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Unlike the holders for blocks 15 and 23, no changed or defaults Ints are passed, so only
        // the two call arguments follow the captured values.
        return libraryToolsBlock21(this.titleMetrics, this.compact, this.expanded, this.modifier, this.padding, this.width, this.section, this.bodyMetrics, this.enabled, this.selectedSection, this.onSectionClick, p1 as Composer, p2 as Int)
    }
}
