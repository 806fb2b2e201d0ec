/*
 * Value holder for two Long offsets, a split index, a bit and an Int-to-Int pocket map.
 */
package com.garromex.app.companion.data

data class Bag3Layout(
    val off: Long,
    val splitAt: Int,
    val tailOff: Long,
    val keyItemsBit: Int,
    val pockets: Map<Int, Int>,
)
