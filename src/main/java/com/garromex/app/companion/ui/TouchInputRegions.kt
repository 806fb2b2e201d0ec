package com.garromex.app.companion.ui

import androidx.compose.ui.unit.IntRect

/** Subtract every reserved rectangle from the regions, one reserved rectangle
 * at a time. A region overlapping it is split into the pieces above, below,
 * left and right of the overlap, in that order; a non-intersecting region is
 * kept as it is. */
fun excludeTouchRegions(
    regions: List<IntRect>,
    reserved: List<IntRect>,
): List<IntRect> {
    var current = regions
    for (block in reserved) {
        val next = ArrayList<IntRect>()
        for (region in current) {
            val left = maxOf(region.left, block.left)
            val top = maxOf(region.top, block.top)
            val right = minOf(region.right, block.right)
            val bottom = minOf(region.bottom, block.bottom)
            // Rectangles that only share an edge produce no overlap and stay whole.
            if (left >= right || top >= bottom) {
                next += region
                continue
            }
            // Top and bottom pieces take the full width; left and right take only the overlap
            // rows, so no pieces overlap. E.g. (0,0,10,10) minus (4,4,6,6) gives (0,0,10,4),
            // (0,6,10,10), (0,4,4,6), (6,4,10,6).
            if (region.top < top) next += IntRect(region.left, region.top, region.right, top)
            if (bottom < region.bottom) next += IntRect(region.left, bottom, region.right, region.bottom)
            if (region.left < left) next += IntRect(region.left, top, left, bottom)
            if (right < region.right) next += IntRect(right, top, region.right, bottom)
        }
        current = next
    }
    return current
}
