/*
 * Captures frame geometry, command flags, callbacks and indices. As a Function2 of a Composer and
 * an Int, it renders them through gen5Frame.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

class BattleControlsGen5Lambda3(
    val state: G5,
    val geometry: Rect,
    val canSwitch: Boolean,
    val isLocked: Boolean,
    val canUseItem: Boolean,
    val canFight: Boolean,
    val promptRect: Rect,
    val selectCommand: Function1<*, *>,
    val onBack: Function2<*, *, *>,
    val onConfirm: () -> Unit,
    val content: Function3<*, *, *, *>,
    val selectedIndex: Int,
    val targetIndex: Int,
    val itemIndex: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Passes every field in declaration order, then composer and changed. selectCommand, onBack
     * and content are star-projected, so their parameter types are not checked by the compiler at
     * this call.
     */
    override fun invoke(composer: Composer, changed: Int) {
        gen5Frame(
            state, geometry, canSwitch, isLocked, canUseItem, canFight, promptRect, selectCommand, onBack,
            onConfirm, content, selectedIndex, targetIndex, itemIndex, composer, changed
        )
    }
}
