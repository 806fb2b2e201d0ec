/*
 * Holds fourteen values, the last three being the changed, changed1 and defaults Ints, and hands
 * them all to libraryToolsBlock23 on invoke.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibrarySection

class LibraryToolsExternalSyntheticLambda23(
    val section: LibrarySection, 
    val compact: Boolean, 
    val titleMetrics: GbaTextMetrics, 
    val bodyMetrics: GbaTextMetrics, 
    val expanded: Boolean, 
    val modifier: Modifier, 
    val width: Float, 
    val selectedSection: LibrarySection, 
    val enabled: Boolean, 
    val padding: PaddingValues, 
    val onSectionClick: (LibrarySection) -> Unit, 
    val changed: Int, 
    val changed1: Int, 
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The captured values go first exactly as declared, then the Composer and Int call
        // arguments, which must have those types or the casts throw; the block's result is
        // returned as is.
        return libraryToolsBlock23(this.section, this.compact, this.titleMetrics, this.bodyMetrics, this.expanded, this.modifier, this.width, this.selectedSection, this.enabled, this.padding, this.onSectionClick, this.changed, this.changed1, this.defaults, p1 as Composer, p2 as Int)
    }
}
