/*
 * Holds every PC box alongside a number for the current box.
 */
package com.garromex.app.companion.data

data class PcBoxes(
    val currentBox: Int,
    val boxes: List<PcBox>,
)
