/*
 * Captures fifteen values once and, whenever it is called with a Composer and a changed value,
 * passes all of them unchanged to restartButton.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class BattleControlsLambda56(
    @JvmField val containerColor: Long,
    @JvmField val contentColor: Long,
    @JvmField val modifier: Modifier,
    @JvmField val enabled: Boolean,
    @JvmField val pressed: Boolean,
    @JvmField val focused: Boolean,
    @JvmField val hovered: Boolean,
    @JvmField val interactionSource: MutableInteractionSource,
    @JvmField val selected: Boolean,
    @JvmField val contentPadding: PaddingValues,
    @JvmField val onClick: () -> Unit,
    @JvmField val content: @Composable () -> Unit,
    @JvmField val index: Int,
    @JvmField val count: Int,
    @JvmField val slot: Int
) : Function2<Composer?, Int?, Unit> {
    /**
     * Arguments reach restartButton purely by position: the fields in declaration order, then
     * composer and changed. Several fields share a type: containerColor and contentColor are Long,
     * five flags are Boolean, and index, count and slot are Int. Reordering any of them would
     * still compile but would silently hand the wrong value to the callee.
     */
    override operator fun invoke(composer: Composer?, changed: Int?): Unit =
        restartButton(
            containerColor, contentColor, modifier, enabled, pressed, focused, hovered,
            interactionSource, selected, contentPadding, onClick, content, index, count, slot,
            composer, changed
        )
}
