package com.garromex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Clear the held bottom frame once the DS session ends.
internal suspend fun clearSessionShot(
    inSession: Boolean,
    sessionShot: MutableState<ImageBitmap?>,
) {
    // Null lets captureDsShotsUntilReady take a fresh shot next session.
    if (!inSession) sessionShot.value = null
}
