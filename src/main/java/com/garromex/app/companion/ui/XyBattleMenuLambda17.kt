package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer

class XyBattleMenuLambda17(
    val list: List<*>,
    val index: Int,
    val state: DsBattleMenuState,
    val flag: Boolean,
    val offsetX: Float,
    val offsetY: Float,
    val enabled: Boolean,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Holds a list, an index, menu state, flag, x/y offset and enabled switch, and passes them
        // with the Composer to xyBattleMenuLambda17 on each call.
        xyBattleMenuLambda17(list, index, state, flag, offsetX, offsetY, enabled, composer, changed)
    }
}
