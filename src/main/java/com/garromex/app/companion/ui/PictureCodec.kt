package com.garromex.app.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Platform hook that turns picture data into an [ImageBitmap]. */
interface PictureCodec {
    fun decode(bytes: ByteArray): ImageBitmap?

    /** Builds a bitmap from [argb] pixels of the given size. */
    fun fromArgb(argb: IntArray, width: Int, height: Int): ImageBitmap

    companion object {
        /** Must be set before [get] is called. */
        @Volatile
        var current: PictureCodec? = null

        /**
         * Throws IllegalStateException while current is null. The volatile field is read once per
         * call.
         */
        fun get(): PictureCodec = current
            ?: error("PictureCodec.current isn't set")
    }
}
