/*
 * Binds a text metrics object, label and value lists, a padding and three MutableState holders
 * into an object called with a BoxWithConstraintsScope, Composer and Int, so battleFocusBox can be
 * handed around as a three-argument function with these values already bound.
 */
package com.garromex.app.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class BattleFocusBoxContent(
    private val textMetrics: GbaTextMetrics,
    private val labels: List<String>,
    private val values: List<String>,
    private val width: MutableState<Int>,
    private val height: MutableState<Int>,
    private val padding: Int,
    private val offset: MutableState<Int>
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Arguments reach battleFocusBox in constructor order, then the call's own three; width,
     * height and offset are passed as the caller's own state holders, so any writes through them
     * are visible to whoever built this object.
     */
    override fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope, `$composer`: Composer, `$force`: Int) = battleFocusBox(this.textMetrics, this.labels, this.values, this.width, this.height, this.padding, this.offset, boxWithConstraintsScope, `$composer`, `$force`)
}
