/*
 * Captures a word's layout numbers and blink state. As box content, it forwards them with the
 * BoxScope, composer and changed to gen5WordContent.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

class BattleControlsGen5Lambda45(
    val gap: Float,
    val unitPx: Float,
    val flowOffset: Float,
    val targetTop: Float,
    val selectedBlink: Int,
    val isEnabled: Boolean,
    val word: Gen5Word,
    val textOffsetX: String,
    val textMetrics: Float,
    val boxWordRow: Function2<*, *, *>
) : Function3<BoxScope, Composer, Int, Unit> {
    /**
     * textOffsetX is a String and textMetrics a Float; both go in the positions the constructor
     * declares, as they stand.
     */
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        gen5WordContent(
            gap, unitPx, flowOffset, targetTop, selectedBlink, isEnabled, word, textOffsetX, textMetrics,
            boxWordRow, scope, composer, changed
        )
    }
}
