/*
 * Callback that closes a menu by setting the shared flag to false.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

@Suppress("RedundantVisibilityModifier", "unused")
internal class CoverCarouselCloseMenu(
    private val menuState: MutableState<Boolean>,
) : Function0<Unit> {
    public override fun invoke() {
        menuState.value = false
    }
}
