/*
 * Captures fifteen values, including a click callback and a composable content slot, so that a
 * call supplying only a Composer and an Int can run battleControlsGen5Lambda54 with the full
 * argument list.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class BattleControlsGen5Lambda54(val word: Gen5Word, val text: String, val startX: Float, val content: @Composable() () -> Unit, val offsetX: Float, val offsetY: Float, val index: Int, val flag: Boolean, val enabled: Boolean, val fontSize: Float, val modifier: Modifier, val onClick: () -> Unit, val index1: Int, val index2: Int, val index3: Int) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        // Several parameters share a type, such as Int or Float, so a reordering here would still
        // compile but would hand values to the wrong parameters.
        battleControlsGen5Lambda54(word, text, startX, content, offsetX, offsetY, index, flag, enabled, fontSize, modifier, onClick, index1, index2, index3, p1, p2)
    }
}
