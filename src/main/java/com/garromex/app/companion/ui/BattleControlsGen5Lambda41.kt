/*
 * Captures one command label's size, offsets, text, colors, four label flags, content and click
 * handler. It renders them through gen5CommandLabel when invoked with a Composer and an Int.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

class BattleControlsGen5Lambda41(
    val state: G5,
    val pageLabelWidth: Float,
    val labelHeight: Float,
    val sideTopInset: Int,
    val itemLabel: String,
    val labelColors: LabelColors,
    val startLabel: Boolean,
    val endLabel: Boolean,
    val cancelLabel: Boolean,
    val backLabel: Boolean,
    val pageOffsetX: Float,
    val pageOffsetY: Float,
    val content: Function3<*, *, *, *>,
    val onClick: () -> Unit,
    val overflow: Int,
    val leftMargin: Int,
    val rightInset: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The four Boolean flags sit side by side, and overflow, leftMargin and rightInset are all
     * Int. Their order here is the only thing that ties each value to the right parameter.
     */
    override fun invoke(composer: Composer, changed: Int) {
        gen5CommandLabel(
            state, pageLabelWidth, labelHeight, sideTopInset, itemLabel, labelColors, startLabel, endLabel,
            cancelLabel, backLabel, pageOffsetX, pageOffsetY, content, onClick, overflow, leftMargin, rightInset,
            composer, changed
        )
    }
}
