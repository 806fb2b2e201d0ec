package com.garromex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * While holding, freezes the current bottom frame into [frozen]; a failed
 * snapshot leaves it null.
 */
fun freezeSnapshotLoop(frozen: MutableState<ImageBitmap?>, holdingDelegate: State<Boolean>) { if (holdingDelegate.value) {
        // Any exception clears the previously frozen frame instead of keeping the stale one.
        frozen.value = runCatching { NdsBottomFrame.snapshot().asImageBitmap() }.getOrNull()
    } }
