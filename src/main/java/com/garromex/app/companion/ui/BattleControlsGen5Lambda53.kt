/*
 * Holds ten values fixed at construction and, each time it is called with a BoxScope receiver, a
 * Composer and an Int, passes all of them to battleControlsGen5Lambda53.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class BattleControlsGen5Lambda53(val offsetX: Float, val offsetY: Float, val width: Float, val height: Float, val index: Int, val flag: Boolean, val word: Gen5Word, val text: String, val fontSize: Float, val content: @Composable() () -> Unit) : (BoxScope, Composer, Int) -> Unit {
    override fun invoke(p1: BoxScope, p2: Composer, p3: Int) {
        // The stored fields go first, in declaration order, and the three call arguments follow
        // unchanged.
        battleControlsGen5Lambda53(offsetX, offsetY, width, height, index, flag, word, text, fontSize, content, p1, p2, p3)
    }
}
