/*
 * Captures the active mon, the input and layout values. When it is invoked with a Composer and an
 * Int, it forwards them to gen5ActiveMonStatus.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import com.garromex.app.companion.BattleInput
import com.garromex.app.companion.data.MonView
import kotlin.jvm.functions.Function2

class BattleControlsGen5Lambda38(
    val state: G5,
    val activeMon: MonView,
    val input: BattleInput,
    val isForced: Boolean,
    val isLocked: Boolean,
    val stageWidth: Float,
    val stageHeight: Float,
    val screenshotTop: Int,
    val statusRect: Int,
    val panelRect: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The three trailing Int fields follow the two Float stage sizes, so keep this order when
     * either side changes.
     */
    override fun invoke(composer: Composer, changed: Int) {
        gen5ActiveMonStatus(
            state, activeMon, input, isForced, isLocked, stageWidth, stageHeight, screenshotTop, statusRect,
            panelRect, composer, changed
        )
    }
}
