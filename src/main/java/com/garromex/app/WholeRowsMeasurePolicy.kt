package com.garromex.app

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints

/**
 * Stacks the children top to bottom, keeps only the leading rows that fit
 * whole into a bounded height, and centres the kept rows vertically.
 */
internal val WholeRowsMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val childConstraints = constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
    // Unbounded height lets each row report its natural height for the fit test.
    val measured = measurables.map { it.measure(childConstraints) }
    val budget = if (constraints.hasBoundedHeight) constraints.maxHeight else Constraints.Infinity
    var used = 0
    // Stops at the first row that overflows, dropping later rows too. Budget 100, rows 40,40,40:
    // two kept, used 80.
    val kept = measured.takeWhile { row ->
        val fit = used + row.height <= budget
        if (fit) used += row.height
        fit
    }
    val fullHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else used
    layout(constraints.maxWidth, fullHeight) {
        // Budget 100, used 80: top offset (100-80)/2 = 10. Unbounded height gives zero offset.
        var y = (fullHeight - used) / 2
        kept.forEach { row ->
            row.place(0, y)
            y += row.height
        }
    }
}
