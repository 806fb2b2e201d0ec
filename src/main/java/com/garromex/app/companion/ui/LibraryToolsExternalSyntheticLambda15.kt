/*
 * Captures ten values and, when invoked, passes them in declaration order to libraryToolsBlock15
 * along with the two call arguments, returning its result.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.garromex.app.companion.LibrarySection

class LibraryToolsExternalSyntheticLambda15(
    val section: LibrarySection, 
    val selected: Boolean, 
    val titleMetrics: GbaTextMetrics, 
    val bodyMetrics: GbaTextMetrics, 
    val compact: Boolean, 
    val modifier: Modifier, 
    val enabled: Boolean, 
    val onClick: () -> Unit, 
    val changed: Int, 
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a Composer and p2 an Int; any other argument makes a cast throw before the
        // call.
        return libraryToolsBlock15(this.section, this.selected, this.titleMetrics, this.bodyMetrics, this.compact, this.modifier, this.enabled, this.onClick, this.changed, this.defaults, p1 as Composer, p2 as Int)
    }
}
