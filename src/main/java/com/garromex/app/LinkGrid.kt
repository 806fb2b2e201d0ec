/*
 * Sizes and places child views in equal cells. linkGridShape picks the number of columns and rows
 * from the child count and whether the area is wider than it is tall. onMeasure and onLayout call
 * it with the same inputs, so each child is measured at exactly the cell size it is later laid out
 * in. Children fill the cells row by row.
 */
package com.garromex.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.garromex.app.companion.ui.linkGridShape

/** Lays out the session views in a grid of equally sized cells. */
class LinkGrid(context: Context) : ViewGroup(context) {
    init {
        setBackgroundColor(0xFF000000.toInt())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val (cols, rows) = linkGridShape(childCount, width >= height)
        for (i in 0 until childCount) {
            // Integer division can leave up to cols-1 pixels on the right and rows-1 pixels at the
            // bottom uncovered, where the black background shows.
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(width / cols, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height / rows, MeasureSpec.EXACTLY),
            )
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val (cols, rows) = linkGridShape(childCount, width >= height)
        for (i in 0 until childCount) {
            // Row-major placement: with 3 columns, child 4 goes to column 1, row 1.
            val col = i % cols
            val row = i / cols
            val cellWidth = width / cols
            val cellHeight = height / rows
            val left = col * cellWidth
            val top = row * cellHeight
            getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight)
        }
    }
}
