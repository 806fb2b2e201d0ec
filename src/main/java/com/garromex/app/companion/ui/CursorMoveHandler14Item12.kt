/*
 * Binds page, homeCursor and pageCursor to moveCursor so callers pass only the int, which goes
 * last.
 */
package com.garromex.app.companion.ui

import androidx.compose.runtime.MutableState

internal class CursorMoveHandler14Item12(
    private val page: SettingsUiState,
    private val homeCursor: SettingsUiState,
    private val pageCursor: MutableState<Int>
) : Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        moveCursor(page,homeCursor,pageCursor,p1)
    }
}
