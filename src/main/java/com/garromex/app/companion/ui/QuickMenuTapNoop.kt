package com.garromex.app.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Detects taps and ignores them. */
internal suspend fun PointerInputScope.detectTapNoop() = detectTapGestures(onTap = {})
