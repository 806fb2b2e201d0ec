/*
 * Function object forwarding each Float it receives to the colors' setCell.
 */
package com.garromex.app

private class CompanionCellSetter(private val colors: CompanionColors) : (Float) -> Unit {
    override fun invoke(cell: Float) = colors.setCell(cell)
}
