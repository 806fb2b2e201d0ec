/*
 * Holds a battle-menu state, a flag, an x/y pair and a text, and hands them all to
 * xyBattleMenuLambda0 when invoked.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class XyBattleMenuLambda0(
    val state: DsBattleMenuState,
    val flag: Boolean,
    val x: Float,
    val y: Float,
    val text: String,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        xyBattleMenuLambda0(state, flag, x, y, text, composer, changed)
    }
}
