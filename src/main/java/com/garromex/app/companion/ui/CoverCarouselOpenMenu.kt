/*
 * Callback that opens a menu by setting the shared flag to true.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

@Suppress("RedundantVisibilityModifier", "unused")
internal class CoverCarouselOpenMenu(
    private val menuState: MutableState<Boolean>,
) : Function0<Unit> {
    public override fun invoke() {
        menuState.value = true
    }
}
