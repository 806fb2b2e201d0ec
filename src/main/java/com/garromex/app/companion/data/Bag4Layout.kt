/*
 * Value holder for five Long offsets and an Int-to-Int pocket map, compared by value.
 */
package com.garromex.app.companion.data

data class Bag4Layout(
    val off: Long,
    val midOff: Long,
    val tailOff: Long,
    val lists: Long,
    val counts: Long,
    val pockets: Map<Int, Int>,
)
