/*
 * Holds one petal's position, scale and timing, visible only here.
 */
package com.garromex.app.companion.ui

private class Petal(
    val x: Float,
    val y: Float,
    val scale: Int,
    val delay: Float,
    val duration: Float,
)
