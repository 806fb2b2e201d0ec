package com.garromex.app.companion.ui.theme

import androidx.compose.ui.graphics.ImageBitmap

/** One open animated image: [frame] gives the current frame, [close] releases it. */
interface AnimatedPicture {
    fun frame(): ImageBitmap?
    /**
     * The caller holding the picture must call this once it stops drawing frames.
     */
    fun close()
}
