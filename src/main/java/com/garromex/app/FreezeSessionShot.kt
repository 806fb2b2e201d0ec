package com.garromex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// While held, freeze a still of the bottom screen; a failed snapshot leaves null.
internal fun freezeSessionShot(frozen: MutableState<ImageBitmap?>, holding: State<Boolean>) {
    if (holding.value)
        // Any exception in snapshot or conversion is swallowed, replacing the previous frozen
        // frame with null.
        frozen.value = runCatching { NdsBottomFrame.snapshot().asImageBitmap() }.getOrNull()
}
