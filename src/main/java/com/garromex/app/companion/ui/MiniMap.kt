package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.garromex.app.companion.data.AreaMap
import com.garromex.app.companion.data.RegionMapModel

/** What the minimap draws: a region map model with its bitmap, or an area. */
class MiniMap(
    val model: RegionMapModel?,
    val bitmap: ImageBitmap?,
    val head: ImageBitmap?,
    val cursor: Color,
    val black: Boolean,
    val area: AreaMap.Area?
) {
    /** Whether there is anything to draw. */
    val drawn: Boolean
        get() = area != null || model != null && bitmap != null
}
