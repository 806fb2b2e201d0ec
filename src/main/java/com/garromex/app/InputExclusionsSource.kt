/*
 * Function object returning the screen view's input exclusion rectangles on each call.
 */
package com.garromex.app

import androidx.compose.ui.unit.IntRect

internal class InputExclusionsSource(
    private val view: GameScreenView,
) : (() -> List<IntRect>) {
    override fun invoke(): List<IntRect> = view.inputExclusions()
}
