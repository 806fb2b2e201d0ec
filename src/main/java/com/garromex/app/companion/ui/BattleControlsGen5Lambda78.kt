/*
 * Captures two Rect values, four flags, an Int change callback, a click callback and two
 * composable slots, one of which runs with a BoxScope receiver. A call with a Composer and an Int
 * forwards all of them to battleControlsGen5Lambda78.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

class BattleControlsGen5Lambda78(val scale: G5, val rect: Rect, val flag: Boolean, val flag1: Boolean, val flag2: Boolean, val flag3: Boolean, val rect1: Rect, val onChange: (Int) -> Unit, val content: @Composable() () -> Unit, val modifier: Modifier, val onClick: () -> Unit, val slot: @Composable() BoxScope.() -> Unit, val index: Int, val index1: Int, val index2: Int) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        battleControlsGen5Lambda78(scale, rect, flag, flag1, flag2, flag3, rect1, onChange, content, modifier, onClick, slot, index, index1, index2, p1, p2)
    }
}
