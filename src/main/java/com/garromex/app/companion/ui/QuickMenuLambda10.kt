/*
 * Captures grid position, offsets and scale, and forwards them with the call's Float argument to
 * quickMenuLambda10.
 */
package com.garromex.app.companion.ui

class QuickMenuLambda10(
    private val scale: Float,
    private val column: Int,
    private val row: Int,
    private val offsetX: Float,
    private val offsetY: Float,
) : (Float) -> Any? {
    override fun invoke(p1: Float): Any? =
        quickMenuLambda10(scale, column, row, offsetX, offsetY, p1)
}
