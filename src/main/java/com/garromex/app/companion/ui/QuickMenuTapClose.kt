package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Closes the quick menu on a tap; see [detectTapNoop]. */
internal suspend fun PointerInputScope.detectTapToClose(state: QuickMenuState) =
    detectTapGestures(onTap = { state.close() })
