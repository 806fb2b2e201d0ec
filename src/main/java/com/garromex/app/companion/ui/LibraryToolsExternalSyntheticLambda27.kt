/*
 * Binds layout inputs so libraryToolsMeasure27 can run with the SubcomposeMeasureScope and
 * Constraints passed at measure time.
 */
package com.garromex.app.companion.ui

import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints

class LibraryToolsExternalSyntheticLambda27(
    val spacing: Float, 
    val items: List<Any?>, 
    val itemContent: (Any?) -> Any, 
    val titleMetrics: GbaTextMetrics, 
    val bodyMetrics: GbaTextMetrics, 
    val count: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 and p2 must be that scope and those Constraints, or the casts throw.
        return libraryToolsMeasure27(this.spacing, this.items, this.itemContent, this.titleMetrics, this.bodyMetrics, this.count, p1 as SubcomposeMeasureScope, p2 as Constraints)
    }
}
