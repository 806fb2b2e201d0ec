package com.garromex.app.companion.data

/** PC contents: the current box index and every box. */
data class BoxesView(
    val currentBox: Int,
    val boxes: List<BoxView>,
)
