/*
 * Lays out a LinkGrid at exact sizes with two or three plain child views and checks where each
 * child lands. Two children halve the longer side, side by side when wide and stacked when tall.
 * Three fill the cells of a 2 by 2 grid row by row.
 */
package com.garromex.app

import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkGridTest {
    private fun laidOut(views: Int, width: Int, height: Int): LinkGrid {
        val grid = LinkGrid(RuntimeEnvironment.getApplication())
        repeat(views) { grid.addView(View(grid.context)) }
        grid.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        grid.layout(0, 0, width, height)
        return grid
    }

    @Test
    fun twoGamesSitSideBySideWhenWideAndStackWhenTallAndThreeShareTheFourCells() {
        val wide = laidOut(2, 800, 400)
        // At 800 by 400 the two children start at x 0 and x 400, so each is 400 wide.
        assertEquals(listOf(0, 400), (0..1).map { wide.getChildAt(it).left })
        assertEquals(400, wide.getChildAt(1).width)
        val tall = laidOut(2, 400, 800)
        assertEquals(listOf(0, 400), (0..1).map { tall.getChildAt(it).top })
        val three = laidOut(3, 800, 400)
        // With three children at 800 by 400 each cell is 400 by 200: the third starts the second
        // row at (0, 200), and the fourth cell stays empty.
        assertEquals(listOf(0 to 0, 400 to 0, 0 to 200), (0..2).map { three.getChildAt(it).let { v -> v.left to v.top } })
    }
}
